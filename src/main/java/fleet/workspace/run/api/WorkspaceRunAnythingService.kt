/*
 * Turns a typed command line into a commandLine run task request, then waits for the run runner to
 * attach a node or an error to that request. The line is split into words with quote handling: the
 * first word becomes the program and the rest become its arguments. The result is the node's
 * durable id.
 */
package fleet.workspace.run.api

import fleet.api.FileAddress
import fleet.common.run.api.RunTaskRequestEntity
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunAnythingApi
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.util.UID
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Runs a typed command line as a `commandLine` task request; the run runner starts it.
 */
class WorkspaceRunAnythingService : RunAnythingApi {
  override suspend fun run(commandLine: String, workingDir: FileAddress): UID {
    val words = splitCommandLine(commandLine)
    val task = RunTask(
      type = TaskType("commandLine"),
      title = commandLine,
      task = Json.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask(words.firstOrNull().orEmpty(), words.drop(1))),
      workingDir = workingDir,
    )
    val request = change { new(RunTaskRequestEntity) { it[RunTaskRequestEntity.runTaskAttr] = task } }
    // Suspends until the request has either a node or an error, whichever the runner sets first.
    val (node, error) = query { request.runNodeEntity to request.error }.asValuesFlow().first { (node, error) -> node != null || error != null }
    // Without a node, the call throws an exception whose message carries the command line and the
    // request's error.
    return node?.get(Durable.Id) ?: error("$commandLine failed: $error")
  }
}

/**
 * Splits a command line into words at unquoted whitespace; single or double quotes keep their text
 * as one word.
 */
internal fun splitCommandLine(commandLine: String): List<String> {
  val words = mutableListOf<String>()
  var word: StringBuilder? = null
  var quote: Char? = null
  for (c in commandLine) {
    when {
      c == quote -> quote = null
      // An opening quote starts a word even when nothing follows it, so '' or "" yields an empty
      // word.
      quote == null && (c == '\'' || c == '"') -> { quote = c; word = word ?: StringBuilder() }
      // Example: echo 'a b' "" gives echo, then a b, since the space inside quotes is kept, then
      // an empty word added at the end.
      quote == null && c.isWhitespace() -> word = word?.let { words += it.toString(); null }
      else -> word = (word ?: StringBuilder()).append(c)
    }
  }
  word?.let { words += it.toString() }
  return words
}
