/*
 * Creates, inside a change, a shared run node identity under the given key, with its latest root
 * set to the node, and returns it. Both attributes are set in the same new block, so the entity is
 * created with them.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.SharedRunNodeIdentity

/**
 * A new identity whose latest root is the node.
 */
internal class NewSharedRunNodeIdentity(
  private val runNodeEntity: RunNodeEntity,
  private val nodeIdentityKey: String,
) : (ChangeScope) -> SharedRunNodeIdentity {
  override fun invoke(changeScope: ChangeScope): SharedRunNodeIdentity =
    changeScope.new(SharedRunNodeIdentity) {
      it[SharedRunNodeIdentity.keyAttr] = nodeIdentityKey
      it[SharedRunNodeIdentity.latestRootAttr] = runNodeEntity
    }
}
