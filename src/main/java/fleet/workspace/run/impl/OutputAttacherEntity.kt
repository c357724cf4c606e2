/*
 * Declares a database entity that pairs an OutputAttacher object with an integer priority.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.builtins.serializer

data class OutputAttacherEntity(override val eid: EID) : Entity {

  val priority: Int by PriorityAttr
  val attacher: OutputAttacher by AttacherAttr

  companion object : EntityType<OutputAttacherEntity>(OutputAttacherEntity::class, ::OutputAttacherEntity) {

    val PriorityAttr = requiredValue("priority", Int.serializer())
    /**
     * The priority is a serialized required value, while the attacher object is stored as a
     * required transient attribute.
     */
    val AttacherAttr = requiredTransient<OutputAttacher>("attacher")

  }
}
