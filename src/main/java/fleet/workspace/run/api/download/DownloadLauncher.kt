/*
 * Launches download tasks. It decodes the task, opens the node's output, then runs the download in
 * the plugin's scope, so launch returns the running node at once. Download messages pass through
 * an unlimited channel to one publishing coroutine. The output is closed and the node stopped only
 * after that channel drains, so a failure message is always published before the end.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.rete.first
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.util.async.catching
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.newRunNode
import fleet.workspace.run.impl.RunWorkspacePlugin
import fleet.workspace.run.impl.outputPublisher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Default `RunTaskLauncher` for `download` tasks: downloads a dependency on the working folder's host
 * while its messages are the node's output; the node stops when it is done or failed.
 */
internal data class DownloadLauncher(override val eid: EID) : RunTaskLauncher {
  companion object : EntityType<DownloadLauncher>(DownloadLauncher::class, ::DownloadLauncher, RunTaskLauncher) {
    fun String.toBlob() = Blob(encodeToByteArray())
  }

  override suspend fun launch(runTask: RunTask): RunOutput {
    val downloadRunTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(DownloadRunTask.serializer(), runTask.task)
    val host = Host.query(runTask.workingDir.hostId).first()
    val node = change { newRunNode(runTask.title, RunNodeStatus.RUNNING) }
    val publisher = outputPublisher()
    publisher.open(node)
    // Uses the plugin's scope rather than the caller's, so the download keeps going after launch
    // returns.
    findPluginScope(RunWorkspacePlugin).launch {
      val messages = Channel<Blob>(Channel.UNLIMITED)
      val output = launch { for (message in messages) publisher.publish(node, message.bytes.decodeToString()) }
      // catching turns a failure into a result, so the failure message is sent and the cleanup
      // below still runs. The progress channel is conflated and keeps only its latest value.
      catching { coroutineScope(UpdateDependency(host, downloadRunTask, Channel(Channel.CONFLATED), messages, host.fs)) }
        .onFailure { messages.send("Failed to download ${downloadRunTask.uri}: $it\n".toBlob()) }
      // Closing and then joining lets the output coroutine publish every queued message before the
      // output is closed and the node stopped.
      messages.close()
      output.join()
      publisher.close(node)
      change { set(node, RunNodeEntity.statusAttr, RunNodeStatus.STOPPED) }
    }
    return RunOutput(node)
  }
}
