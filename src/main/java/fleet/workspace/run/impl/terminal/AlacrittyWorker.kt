/*
 * Runs the process workers of one Alacritty output as a suspend function taking a coroutine scope.
 */
package fleet.workspace.run.impl.terminal

import fleet.workspace.run.api.AlacrittyOutputEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class AlacrittyWorker(
  private val alacritty: AlacrittyOutputEntity,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    logger.debug { "starting alacritty workers ${alacritty.process.pid}" }
    // Waits until all child coroutines finish.
    coroutineScope(AlacrittyProcessWorkers(alacritty))
  }
}
