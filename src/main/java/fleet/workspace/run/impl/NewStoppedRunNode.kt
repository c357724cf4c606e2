package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeStatus
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.newRunNode

/**
 * A blank program has nothing to run: its node is created already stopped.
 */
internal class NewStoppedRunNode(private val runTask: RunTask) : (ChangeScope) -> RunOutput {
  /**
   * No process or output entity is attached; the node carries only the task title.
   */
  override fun invoke(changeScope: ChangeScope): RunOutput =
    RunOutput(changeScope.newRunNode(runTask.title, RunNodeStatus.STOPPED))
}
