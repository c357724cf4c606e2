package fleet.workspace.run.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

/**
 * What a launcher started: the run node whose status and output follow the task.
 */
class RunOutput(val node: RunNodeEntity)

/**
 * Must be called inside a change; the caller picks the initial status.
 */
internal fun ChangeScope.newRunNode(title: String, status: RunNodeStatus) = new(RunNodeEntity) {
  it[RunNodeEntity.titleAttr] = title
  it[RunNodeEntity.statusAttr] = status
}
