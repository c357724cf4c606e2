/*
 * Launchers are entities matched by task type: the run runner takes the first one whose taskType
 * equals the preprocessed task's type, and calls launch to get the node.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

/**
 * Launches the run tasks of one task type.
 */
interface RunTaskLauncher : Entity {
  val taskType: TaskType get() = this[taskTypeAttr]

  suspend fun launch(runTask: RunTask): RunOutput

  companion object : Mixin<RunTaskLauncher>(RunTaskLauncher::class) {
    val taskTypeAttr = requiredTransient<TaskType>("taskType")
  }
}
