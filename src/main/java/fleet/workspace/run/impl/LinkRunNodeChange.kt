/*
 * Builds a database change that attaches a started run node to its task request, or deletes the
 * node when the request no longer exists. When linking, it adds the node to the run config if that
 * config still exists and records it on the request. It then finds or creates a shared identity
 * keyed by the config's navigation key, and both the request and the node are tied to that
 * identity.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.SharedRunNodeIdentity
import fleet.common.run.api.defaultNavigationKey
import fleet.util.UID

internal class LinkRunNodeChange(
  private val runTaskRequestEntity: RunTaskRequestEntity,
  private val runNodeEntity: RunNodeEntity,
  private val runConfig: RunConfigEntity?,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    with(changeScope) {
      if (!runTaskRequestEntity.exists()) {
        delete(runNodeEntity)
      }
      else {
        // update linked run config
        val actualRunConfig = runConfig?.takeIf { it.exists() }
        // A run config deleted in the meantime is skipped, so nothing is written to a missing
        // entity.
        actualRunConfig?.also { config ->
          add(config, RunConfigEntity.nodesAttr, runNodeEntity)
        }

        // update run node
        set(runTaskRequestEntity, RunTaskRequestEntity.runNodeEntityAttr, runNodeEntity)

        // The key is the config's navigationKey, then its defaultNavigationKey; with no config a
        // random UID id is used, so the lookup below normally finds nothing and a new identity is
        // built.
        val nodeIdentityKey = runConfig?.navigationKey ?: runConfig?.defaultNavigationKey ?: UID.random().id

        // update task request shared identity
        val sharedIdentity = run {
          val oldSharedRunNodeIdentity = entity(SharedRunNodeIdentity.keyAttr, nodeIdentityKey)
          // An existing identity for the key is reused, and its latest root is moved to the new
          // node.
          oldSharedRunNodeIdentity?.let { existentIdentity ->
            val previousLatestRootEntity = existentIdentity.latestRoot
            set(existentIdentity, SharedRunNodeIdentity.latestRootAttr, runNodeEntity)
            // For a hidden request the previous root stays in the database even though it is no
            // longer the latest root.
            if (!runTaskRequestEntity.isHidden) {
              delete(previousLatestRootEntity) // remove previous root when task node is not hidden
            }
            oldSharedRunNodeIdentity
          } ?: withDefaultPart(2, NewSharedRunNodeIdentity(runNodeEntity, nodeIdentityKey))
        }
        set(runTaskRequestEntity, RunTaskRequestEntity.sharedRunNodeIdentityAttr, sharedIdentity)
        withDefaultPart(2, SetRunNodeSharedIdentity(runNodeEntity, runTaskRequestEntity))
      }
    }
  }
}
