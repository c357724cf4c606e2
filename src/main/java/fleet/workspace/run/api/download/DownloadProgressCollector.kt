/*
 * Receives download progress reports. On the first report it stores the target path through the
 * given delegate, sets the shared inited flag and sends a message naming the path. The fraction of
 * every report, which may be null, goes to the progress channel.
 */
package fleet.workspace.run.api.download

import fleet.api.DownloadProgress
import fleet.api.ProtocolPath
import fleet.rpc.core.Blob
import fleet.workspace.run.api.download.DownloadLauncher.Companion.toBlob
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.ReadWriteProperty
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the download: the first report gives the target file and a message naming it, each one
 * its progress.
 */
internal class DownloadProgressCollector(
  private val progressChannel: SendChannel<Float?>,
  pathDelegate: ReadWriteProperty<Any?, ProtocolPath>,
  private val inited: AtomicReference<Boolean?>,
  private val messageChannel: SendChannel<Blob>,
) : FlowCollector<DownloadProgress> {
  private var path: ProtocolPath by pathDelegate

  override suspend fun emit(value: DownloadProgress) {
    // inited may hold null or false; any value other than true counts as not yet started.
    if (inited.get() != true) {
      inited.set(true)
      path = value.path
      messageChannel.send("Downloading to ${value.path}\n".toBlob())
    }
    // trySend does not suspend; a value the channel cannot take is dropped.
    progressChannel.trySend(value.fraction)
  }
}
