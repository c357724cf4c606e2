/*
 * Copies every stdin command into the channel, suspending while the channel is full.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.StdinCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.kernel.withEntities
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

/**
 * Forwards stdin into the channel while the output holder entity exists.
 */
internal class ForwardStdin(
  private val channel: Channel<StdinCommand>,
  private val outputHolderEntity: EntityWithOutput,
  private val stdin: Flow<StdinCommand>,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // Collection runs inside withEntities, so forwarding ends once the output holder entity no
    // longer exists.
    withEntities(outputHolderEntity) {
      stdin.collect { channel.send(it) }
    }
  }
}
