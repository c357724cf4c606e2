package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.SharedRunNodeIdentity

/**
 * A new identity whose latest root is the node.
 */
internal class RunRunnerClosure2x1x1x2x1x3(
  private val runNodeEntity: RunNodeEntity,
  private val nodeIdentityKey: String,
) : (ChangeScope) -> SharedRunNodeIdentity {
  override fun invoke(changeScope: ChangeScope): SharedRunNodeIdentity =
    changeScope.new(SharedRunNodeIdentity) {
      it[SharedRunNodeIdentity.keyAttr] = nodeIdentityKey
      it[SharedRunNodeIdentity.latestRootAttr] = runNodeEntity
    }
}
