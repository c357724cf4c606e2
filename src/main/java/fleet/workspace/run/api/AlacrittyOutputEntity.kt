package fleet.workspace.run.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.run.api.RunNodeEntity

/**
 * A started process whose output becomes the output of its node; deleted with the node.
 */
data class AlacrittyOutputEntity(override val eid: EID) : Entity {
  val process: Process by ProcessAttr
  val node: RunNodeEntity by NodeAttr

  companion object : EntityType<AlacrittyOutputEntity>(AlacrittyOutputEntity::class, ::AlacrittyOutputEntity) {
    val ProcessAttr = requiredTransient<Process>("process")
    /**
     * CASCADE_DELETE_BY: deleting the referenced node deletes this entity with it.
     */
    val NodeAttr = requiredRef<RunNodeEntity>("node", RefFlags.CASCADE_DELETE_BY)
  }
}
