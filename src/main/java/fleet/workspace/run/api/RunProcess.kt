package fleet.workspace.run.api

import fleet.api.FileAddress
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.workspace.run.impl.outputPublisher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Starts `{commandLine} {arguments}` in [workingDir] with [environment] added, as a running node
 * whose output is open from the start and read by the alacritty worker. There is no pseudo-terminal
 * here, so [doUsePty] falls back to pipes, with errors merged into the output as a terminal shows
 * them. The process is destroyed when [scope] ends.
 */
suspend fun runProcess(
  title: String,
  commandLine: String,
  arguments: List<String>,
  workingDir: FileAddress,
  environment: Map<String, String>,
  doUsePty: Boolean,
  scope: PluginScope,
): RunOutput {
  val process = withContext(Dispatchers.IO) {
    // commandLine is taken as one program name and is not split; the arguments go to the program
    // as separate words with no shell parsing.
    ProcessBuilder(listOf(commandLine) + arguments)
      .directory(File(workingDir.path.path))
      .redirectErrorStream(true)
      .apply { environment().putAll(environment) }
      .start()
  }
  // If the scope has already ended, the handler runs at once and the process is destroyed right
  // away.
  scope.coroutineContext.job.invokeOnCompletion { process.destroy() }
  // The node and its output entity are created in one change, so no reader sees the node without
  // its process.
  val node = change {
    val node = newRunNode(title, RunNodeStatus.RUNNING)
    new(AlacrittyOutputEntity) {
      it[AlacrittyOutputEntity.ProcessAttr] = process
      it[AlacrittyOutputEntity.NodeAttr] = node
    }
    node
  }
  // Opened before returning, so an attach right after run finds the output.
  outputPublisher().open(node)
  return RunOutput(node)
}
