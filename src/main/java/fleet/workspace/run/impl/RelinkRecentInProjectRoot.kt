/*
 * Decides, for one recent run config entry and a matched project root, whether that entry can be
 * linked again to its snapshot's config. A provided snapshot whose file is reported absent deletes
 * the recent entry. Otherwise the snapshot is treated as task-based, and relinking runs through
 * withMatch with LinkRecentToSnapshotConfig.
 */
package fleet.workspace.run.impl

import fleet.api.exists
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.RunConfigSnapshot
import fleet.common.topology.Filesystem
import fleet.kernel.change
import fleet.kernel.rete.Match
import fleet.kernel.rete.WithMatchResult
import fleet.kernel.rete.withMatch

internal class RelinkRecentInProjectRoot(
  private val snapshot: RunConfigSnapshot,
  private val recent: RecentRunConfigEntity,
) : suspend (Match<SharedProjectRootEntity?>) -> Boolean {
  override suspend fun invoke(projectRootMatch: Match<SharedProjectRootEntity?>): Boolean {
    if (snapshot is RunConfigSnapshot.Provided) {
      val fileAddress = snapshot.fileAddress
      // only a file reported as absent counts; an unknown filesystem does not
      val configFileMissing = if (fileAddress != null) {
        val fsApi = Filesystem.lookup(fileAddress.hostId)
        // When no filesystem is found, fsApi is null, and null == false evaluates to false.
        fsApi?.exists(fileAddress.path) == false
      }
      else false

      if (configFileMissing) {
        change(DeleteRecent(recent))
        // Deleting the entry still counts as handled, so true is returned.
        return true
      }
    }

    val taskBasedSnapshot = snapshot as RunConfigSnapshot.TaskBased
    // A snapshot bound to a project root id fails when no root is matched; for example, a set
    // projectRootId with a null match value returns false.
    val notInProjectStructureRoot = taskBasedSnapshot.projectRootId != null && projectRootMatch.value == null
    if (notInProjectStructureRoot) {
      return false
    }

    return withMatch(projectRootMatch,
                     LinkRecentToSnapshotConfig(snapshot, recent)) is WithMatchResult.Success
  }
}
