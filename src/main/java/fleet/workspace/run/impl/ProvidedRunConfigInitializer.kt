/*
 * Builds one provided run configuration from a task descriptor. As a function of a change scope,
 * it adds nothing until a caller invokes it inside a change. The new entity takes its name and
 * type from the task, and its root, location and group from the constructor.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.Directory
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.protocol.run.TaskDescriptor

internal class ProvidedRunConfigInitializer(
  private val task: TaskDescriptor,
  private val rootEntity: SharedProjectRootEntity,
  private val group: ProvidedRunConfigGroupEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.new(ProvidedRunConfigEntity) {
      it[RunConfigEntity.nameAttr] = task.name
      it[RunConfigEntity.typeAttr] = task.type
      it[ProvidedRunConfigEntity.sharedProjectRootEntityAttr] = rootEntity
      // The location is the root's own file address as a directory.
      it[ProvidedRunConfigEntity.locationAttr] = Directory(rootEntity.fileAddress)
      it[ProvidedRunConfigEntity.groupEntityAttr] = group
      // The same group entity fills both the group and the owner attribute.
      it[ProvidedRunConfigEntity.ownerAttr] = group
    }
  }
}
