/*
 * Links a recent run entry to a run configuration built from a snapshot for one project root. The
 * configuration is fetched or created from the snapshot's run task and navigation key before any
 * transaction starts. It is then linked in a separate shared change.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.exists

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.getOrCreateRunTaskConfiguration
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.RunConfigSnapshot
import fleet.kernel.change
import fleet.kernel.shared

import kotlinx.coroutines.CoroutineScope

internal class LinkRecentToSnapshotConfig(private val snapshot: RunConfigSnapshot,
                                          private val recent: RecentRunConfigEntity)
  : suspend (CoroutineScope, SharedProjectRootEntity) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, projectRoot: SharedProjectRootEntity) {
    val runTask = snapshot.runTask
    val navigationKey = snapshot.navigationKey
    val snapshotBasedConfig = getOrCreateRunTaskConfiguration(runTask, projectRoot, recent, navigationKey)
    // This change starts only after the lookup returns, so the config can be removed in between.
    change {
      shared {
        // the config may have been removed before this transaction ran
        if (snapshotBasedConfig.exists()) {
          link(recent, snapshotBasedConfig)
        }
      }
    }
  }
}
