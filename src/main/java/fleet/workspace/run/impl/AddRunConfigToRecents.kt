/*
 * Wraps addToRecentRunConfigs as a suspend function of a coroutine scope, recording the run config
 * together with the task it ran; the scope is unused.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.RunConfigEntity
import fleet.protocol.run.RunTask
import kotlinx.coroutines.CoroutineScope

internal class AddRunConfigToRecents(
  private val runConfig: RunConfigEntity,
  private val task: RunTask,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    addToRecentRunConfigs(runConfig, task)
  }
}
