/*
 * Declares a database entity that pairs an OutputPublisher object with an integer priority.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.builtins.serializer

data class OutputPublisherEntity(override val eid: EID) : Entity {

  val priority: Int by PriorityAttr
  val publisher: OutputPublisher by PublisherAttr

  companion object : EntityType<OutputPublisherEntity>(OutputPublisherEntity::class, ::OutputPublisherEntity) {

    val PriorityAttr = requiredValue("priority", Int.serializer())
    /**
     * The priority is stored with an Int serializer, but the publisher object has no serializer
     * and is kept as a required transient attribute.
     */
    val PublisherAttr = requiredTransient<OutputPublisher>("publisher")

  }
}
