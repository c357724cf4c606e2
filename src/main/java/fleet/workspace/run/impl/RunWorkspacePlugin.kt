/*
 * Loads the run plugin's workspace side. It registers the APIs and, in one change, creates the
 * commandLine and download launchers, the env file preprocessor, and one OutputStore registered as
 * both output attacher and output publisher. Then it starts the workers. Both registrations use
 * priority 0, and outputPublisher takes the highest priority, so a publisher registered with a
 * higher one would replace this store.
 */
package fleet.workspace.run.impl

import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.worker
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.download.DownloadLauncher
import fleet.workspace.run.impl.terminal.startAlacrittyWorker

/**
 * The workspace side of the run plugin, as the host loads it: its APIs, launchers, env file
 * preprocessor, output store and workers.
 */
object RunWorkspacePlugin : Plugin {
  override suspend fun ContributionScope.load() {
    registerApis(RegisterRunWorkspaceApis(pluginScope))
    change {
      new(CommandLineLauncher) { it[RunTaskLauncher.taskTypeAttr] = TaskType("commandLine") }
      new(DownloadLauncher) { it[RunTaskLauncher.taskTypeAttr] = TaskType("download") }
      new(EnvFilePreprocessor)
      // One instance serves both roles, so what producers publish is exactly what attach reads.
      val outputStore = OutputStore()
      new(OutputAttacherEntity) {
        it[OutputAttacherEntity.PriorityAttr] = 0
        it[OutputAttacherEntity.AttacherAttr] = outputStore
      }
      new(OutputPublisherEntity) {
        it[OutputPublisherEntity.PriorityAttr] = 0
        it[OutputPublisherEntity.PublisherAttr] = outputStore
      }
    }
    worker(RunRunner(pluginScope))
    recentRunConfigsEntryPoint()
    worker(::fetchExternalRunTasks)
    worker(::collectExecutionTasks)
    worker(::showNotificationOnExecutionProblem)
    worker(::startProvidedRunConfigPresentationWorker)
    worker(::startAlacrittyWorker)
  }
}
