/*
 * Forwards each unpacking fraction to the progress channel with trySend, which never suspends and
 * drops a value the channel cannot take.
 */
package fleet.workspace.run.api.download

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports the progress of unpacking.
 */
internal class UnpackProgressCollector(
  private val progressChannel: SendChannel<Float?>,
) : FlowCollector<Float> {
  override suspend fun emit(value: Float) {
    progressChannel.trySend(value)
  }
}
