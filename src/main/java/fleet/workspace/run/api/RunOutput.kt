package fleet.workspace.run.api

import fleet.common.run.api.RunNodeEntity

/**
 * What a launcher started: the run node whose status and output follow the task.
 */
class RunOutput(val node: RunNodeEntity)
