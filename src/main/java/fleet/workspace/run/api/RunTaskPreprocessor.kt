package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import fleet.protocol.run.RunTask

/**
 * Rewrites a run task before it is launched.
 */
interface RunTaskPreprocessor : Entity {
  /**
   * Preprocessors are chained: each one receives the previous one's result.
   */
  suspend fun preprocess(runTask: RunTask): RunTask

  companion object : Mixin<RunTaskPreprocessor>(RunTaskPreprocessor::class)
}
