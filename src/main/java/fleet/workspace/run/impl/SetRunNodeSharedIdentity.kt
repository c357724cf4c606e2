/*
 * Sets, inside a change, the node's shared identity attribute to the shared run node identity its
 * task request holds.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity

/**
 * Gives the node the shared identity of its request.
 */
internal class SetRunNodeSharedIdentity(
  private val runNodeEntity: RunNodeEntity,
  private val runTaskRequestEntity: RunTaskRequestEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.set(runNodeEntity, RunNodeEntity.sharedIdentityAttr, runTaskRequestEntity.sharedRunNodeIdentity)
  }
}
