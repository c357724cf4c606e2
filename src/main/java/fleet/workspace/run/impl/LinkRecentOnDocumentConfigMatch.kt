/*
 * Handles a rule match on a document-based run config by linking the given recent entry to that
 * config in a shared change. It returns whether the link was made.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.change
import fleet.kernel.rete.Match
import fleet.kernel.rete.WithMatchResult
import fleet.kernel.rete.withMatch
import fleet.kernel.shared

internal class LinkRecentOnDocumentConfigMatch(private val recent: RecentRunConfigEntity)
  : suspend (Match<DocumentBasedRunConfigEntity>) -> Boolean {
  // true only if the matched config was still valid while linking
  override suspend fun invoke(match: Match<DocumentBasedRunConfigEntity>): Boolean {
    // Any WithMatchResult other than Success makes this return false.
    return withMatch(match) { config ->
      change {
        shared(LinkRecentToDocumentConfig(recent, config))
      }
    } is WithMatchResult.Success
  }
}
