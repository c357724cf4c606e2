package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess

/**
 * Default `RunTaskLauncher` for `commandLine` tasks:
 * 1. Parses the `task` field of [RunTask] as [CommandLineTask],
 * 2. If its program is blank, launches it within a `change`,
 * 3. Else, runs `{program} {args}` as a process.
 */
internal data class CommandLineLauncher(override val eid: Int) : RunTaskLauncher {
  companion object : EntityType<CommandLineLauncher>(CommandLineLauncher::class, ::CommandLineLauncher, RunTaskLauncher)

  override suspend fun launch(runTask: RunTask): RunOutput {
    /**
     * Unknown keys in the task JSON are tolerated, so extra fields from newer task formats do not
     * break decoding.
     */
    val commandLineTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(CommandLineTask.serializer(), runTask.task)
    /**
     * A blank program is never started as a process; the task is handled inside a database change
     * instead.
     */
    return if (commandLineTask.program.isBlank()) {
      change(NewStoppedRunNode(runTask))
    }
    else {
      // Runs in the run plugin's scope, so the process lifetime follows that plugin rather than
      // the caller.
      runProcess(
        title = runTask.title,
        commandLine = commandLineTask.program,
        arguments = commandLineTask.args,
        workingDir = runTask.workingDir,
        environment = runTask.environment,
        doUsePty = commandLineTask.pty,
        scope = findPluginScope(RunWorkspacePlugin)
      )
    }
  }
}
