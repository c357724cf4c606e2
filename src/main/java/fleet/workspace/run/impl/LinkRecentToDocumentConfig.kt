/*
 * Links a recent run config to the document-based config it belongs to, through the shared change
 * scope's link.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.SharedChangeScope

internal class LinkRecentToDocumentConfig(
  private val recent: RecentRunConfigEntity,
  private val config: DocumentBasedRunConfigEntity,
) : (SharedChangeScope) -> Unit {
  override fun invoke(sharedScope: SharedChangeScope) {
    sharedScope.link(recent, config)
  }
}
