package fleet.workspace.run.impl

import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import kotlinx.coroutines.flow.Flow

/**
 * Serves the output of the entities it knows, from [lastTimestamp] on, and hands [stdin] to them.
 */
interface OutputAttacher {
  /** Null when this attacher has no output for [entityWithOutput]. */
  fun attach(entityWithOutput: EntityWithOutput, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<TerminalCommand>>?
}
