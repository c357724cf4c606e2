// Stand-in for the host's run protocol types (fleet.protocol.run); only what the project calls.
package fleet.protocol.run

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.rpc.core.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TaskType(val id: String)

data class RunTask(
  val type: TaskType,
  val title: String,
  val task: JsonElement,
  val workingDir: FileAddress,
  val environment: Map<String, String> = emptyMap(),
  val envFile: FileAddress? = null,
)

@Serializable
data class CommandLineTask(val program: String, val args: List<String> = emptyList(), val pty: Boolean = false)

@Serializable
data class DownloadRunTask(val uri: String, val version: String, val unzip: Boolean = false, val executablePaths: List<String> = emptyList())

data class TaskDescriptor(val name: String, val type: TaskType)

data class RunTasksExecutionProblem(val description: String, val runConfigurationName: String)

/** Implemented by task providers that other plugins register. */
interface RunTaskCollectorApi {
  fun findAllProjectRunTasks(projectRootId: ProjectRootId): Flow<TaskDescriptor>
  fun tasksToExecute(projectRootId: ProjectRootId): Flow<RunTask>
  fun executionProblems(projectRootId: ProjectRootId): Flow<RunTasksExecutionProblem>

  companion object : RemoteApiDescriptor<RunTaskCollectorApi>()
}

interface RunAnythingApi {
  /** Runs a typed command line in [workingDir] and gives the UID of its run node. */
  suspend fun run(commandLine: String, workingDir: FileAddress): UID

  companion object : RemoteApiDescriptor<RunAnythingApi>()
}
