package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.all
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.protocol.run.RunTask
import fleet.util.async.catching
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.coroutines.async

/**
 * Runs each task request; a request that fails keeps the failure as its error.
 */
internal class RunRunner(private val scope: PluginScope) : suspend () -> Unit {
  override suspend fun invoke() {
    // Each request is handled in its own coroutine, so one failure does not stop the others.
    RunTaskRequestEntity.each().launchOnEach { taskRequest ->
      catching { RunTaskRequestHandler(taskRequest, scope)(this) }.onFailure { error ->
        change { if (taskRequest.exists()) set(taskRequest, RunTaskRequestEntity.errorAttr, error.toString()) }
      }
    }
  }
}

/**
 * Applies every preprocessor, then launches the task with the launcher for its type, in the plugin's
 * scope so the launch outlives the request's worker.
 */
internal suspend fun runTask(task: RunTask, scope: PluginScope): RunNodeEntity {
  // Preprocessors run in all() order, each on the previous one's result.
  val preprocessed = RunTaskPreprocessor.all().fold(task) { runTask, preprocessor -> preprocessor.preprocess(runTask) }
  // When several launchers share a type, the first one found is used.
  val launcher = RunTaskLauncher.all().firstOrNull { it.taskType == preprocessed.type }
                 ?: error("No launcher for task type ${preprocessed.type.id}")
  // Launched in the plugin's scope, so cancelling the awaiting caller does not cancel the launch.
  return scope.async { launcher.launch(preprocessed).node }.await()
}
