/*
 * Declares an internal database entity that links a TaskType to a function that turns a
 * ProvidedRunConfigEntity into its RunConfigPresentation.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigPresentation
import fleet.protocol.run.TaskType

internal data class ProvidedConfigPresenterEntity(override val eid: EID) : Entity {
  val taskType: TaskType by TaskTypeAttr
  val f: (ProvidedRunConfigEntity) -> RunConfigPresentation by FAttr

  companion object : EntityType<ProvidedConfigPresenterEntity>(ProvidedConfigPresenterEntity::class, ::ProvidedConfigPresenterEntity) {
    val TaskTypeAttr = requiredValue("taskType", TaskType.serializer())
    /**
     * A function value has no kotlinx serializer, so it is kept as a required transient attribute,
     * while the task type is serialized.
     */
    val FAttr = requiredTransient<(ProvidedRunConfigEntity) -> RunConfigPresentation>("f")
  }
}
