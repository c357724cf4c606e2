/*
 * Deletes the given recent run config entity, doing the deletion in the shared part of a change
 * transaction.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.shared

internal class DeleteRecent(private val recent: RecentRunConfigEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.shared {
      delete(recent)
    }
  }
}
