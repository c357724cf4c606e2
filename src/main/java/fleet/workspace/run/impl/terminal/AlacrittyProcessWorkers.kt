package fleet.workspace.run.impl.terminal

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.change
import fleet.util.async.catching
import fleet.workspace.run.api.AlacrittyOutputEntity
import fleet.workspace.run.impl.outputPublisher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Publishes what the process prints and writes stdin commands to it; once it exits, its output is
 * closed and its node is stopped. No terminal emulator is run: the output passes through as text.
 */
internal class AlacrittyProcessWorkers(
  private val alacritty: AlacrittyOutputEntity,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val node = alacritty.node
    val process = alacritty.process
    val publisher = outputPublisher()
    // Input that comes after the process closed its stdin is dropped.
    val stdin = scope.launch(Dispatchers.IO) {
      catching {
        publisher.open(node).collect {
          process.outputStream.write(it.text.encodeToByteArray())
          process.outputStream.flush()
        }
      }
    }
    // Blocks until the process closes its output and exits; runInterruptible lets cancellation
    // interrupt the blocking read.
    runInterruptible(Dispatchers.IO) {
      val reader = process.inputStream.reader()
      val buffer = CharArray(8192)
      while (true) {
        val read = reader.read(buffer)
        if (read < 0) break
        publisher.publish(node, String(buffer, 0, read))
      }
      process.waitFor()
    }
    // Stdin is cancelled only after exit, so commands reach the process for as long as it runs;
    // the output closes before STOPPED is set.
    stdin.cancel()
    publisher.close(node)
    logger.debug { "process ${process.pid} exited with ${process.exitValue()}" }
    change { set(node, RunNodeEntity.statusAttr, RunNodeStatus.STOPPED) }
  }
}
