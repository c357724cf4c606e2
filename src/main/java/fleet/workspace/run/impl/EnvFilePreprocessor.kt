package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.readFileAndUnwrap
import fleet.common.settings.HostSettingKey
import fleet.common.settings.queryHostSettings
import fleet.common.topology.Host
import fleet.kernel.rete.first
import fleet.protocol.run.RunTask
import fleet.util.async.catching
import fleet.workspace.run.api.RunTaskPreprocessor

// Preprocesses the RunTask to add the environment variables from the configured env file
internal data class EnvFilePreprocessor(override val eid: Int) : RunTaskPreprocessor {
  companion object : EntityType<EnvFilePreprocessor>(
    EnvFilePreprocessor::class,
    ::EnvFilePreprocessor,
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

/** The host setting naming an env file for the tasks that name none; relative to the working folder. */
internal val environmentFile = HostSettingKey<String?>("run.environmentFile", null)

internal suspend fun environmentFileSetting(runTask: RunTask): FileAddress? {
  val workingDir = runTask.workingDir
  return queryHostSettings(workingDir.hostId, environmentFile)?.let { FileAddress(workingDir.hostId, workingDir.path.resolveChild(it)) }
}

/** `KEY=VALUE` lines; blank lines are skipped and any other line fails. */
internal fun String.parseEnvFile(): Map<String, String> = lines().filter { it.isNotBlank() }.associate { line ->
  val key = line.substringBefore('=', missingDelimiterValue = "").trim()
  require(key.isNotEmpty()) { "Malformed env file line: $line" }
  key to line.substringAfter('=')
}
