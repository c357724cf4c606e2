package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EntityType
import fleet.api.readFileAndUnwrap
import fleet.common.topology.Host
import fleet.kernel.rete.first
import fleet.protocol.run.RunTask
import fleet.util.async.catching
import fleet.workspace.run.api.RunTaskPreprocessor

// Preprocesses the RunTask to add the environment variables from the configured env file
internal data class EnvFilePreprocessor(val eid: Int) : RunTaskPreprocessor {
  companion object : EntityType<EnvFilePreprocessor>(
    EnvFilePreprocessor::class,
    EnvFilePreprocessorCompanionClosure,
    RunTaskPreprocessor
  )

  /**
   * Returns the task unchanged when neither the task nor the setting names an env file.
   */
  override suspend fun preprocess(runTask: RunTask): RunTask {
    // use the explicitly set env file, falling back to the setting
    val envFileSettingValue = runTask.envFile ?: environmentFileSetting(runTask)
                              // otherwise do not preprocess
                              ?: return runTask
    val host = Host.query(envFileSettingValue.hostId).first()
    val fs = host.fs
    /**
     * An unreadable or unparsable file only logs a warning and yields no variables; the launch
     * still proceeds.
     */
    val envFile = catching {
      fs.readFileAndUnwrap(envFileSettingValue.path).decodeToString().parseEnvFile()
    }.getOrElse { error ->
      logger.warn(error) { "Failed to read env file $envFileSettingValue" }
      emptyMap()
    }

    /**
     * Right-hand map wins on duplicate keys: with file A=1 and task A=2, the result has A=2.
     */
    return runTask.copy(environment = envFile + runTask.environment)
  }
}
