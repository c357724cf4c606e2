/*
 * Wraps stdin forwarding, built from a command channel, an output-holding entity and a stdin flow,
 * as a coroutine-scope block so it can be started like any other.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.StdinCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.util.async.catching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

/**
 * As a suspend (CoroutineScope) -> Unit, an instance fits wherever a CoroutineScope receiver block
 * is accepted.
 */
internal class ForwardStdinCatching(
  private val channel: Channel<StdinCommand>,
  private val outputHolderEntity: EntityWithOutput,
  private val stdin: Flow<StdinCommand>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // failures are caught and dropped
    catching(ForwardStdin(channel, outputHolderEntity, stdin))
  }
}
