/*
 * Shared setup for this folder's tests: the Workspace object starts a host on a temporary
 * directory and loads the run plugin the first time a test touches it. The top-level helpers build
 * command tasks, submit run requests, wait on store queries and collect a node's output through
 * AttachApi, each wait capped at 20 seconds.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.run.api.AttachApi
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.topology.services
import fleet.common.topology.startWorkspace
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.RemoteApiDescriptor
import fleet.workspace.run.impl.RunWorkspacePlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import java.nio.file.Files

/** The stand-in workspace for this folder, with the plugin loaded once for all tests. */
object Workspace {
  /**
   * toRealPath resolves symbolic links, so root and dir hold the real directory path.
   */
  val root = Files.createTempDirectory("workspace").toRealPath()
  val host = startWorkspace(root)
  val dir = FileAddress(host.id, ProtocolPath(root.toString()))
  /**
   * The scope returned by loadPlugin is kept for tests that invoke a request handler directly.
   */
  val scope = runBlocking { loadPlugin(RunWorkspacePlugin, CoroutineScope(Dispatchers.Default)) }
}

/** The implementation registered for [api], with the plugin loaded. */
fun <A : Any> api(api: RemoteApiDescriptor<A>): A = Workspace.let { services(api).single().api }

/** Waits for [f] to give a value after some change. */
fun <T : Any> await(f: () -> T?): T = runBlocking { withTimeout(20_000) { query(f).asValuesFlow().filterNotNull().first() } }

/**
 * words[0] is the program and the rest its arguments, so at least one word is needed; ("sh", "-c",
 * "echo 1") gives program sh with arguments -c and echo 1.
 */
fun commandTask(vararg words: String, environment: Map<String, String> = emptyMap(), envFile: FileAddress? = null) =
  RunTask(TaskType("commandLine"), words.joinToString(" "), Json.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask(words[0], words.drop(1))),
          Workspace.dir, environment, envFile)

/**
 * runTaskAttr is set before init, so init can add more attributes to the same request in one
 * change; the request is returned without waiting for it to run.
 */
fun request(task: RunTask, init: ChangeScope.(RunTaskRequestEntity) -> Unit = {}) = runBlocking {
  change { new(RunTaskRequestEntity) { it[RunTaskRequestEntity.runTaskAttr] = task; init(it) } }
}

fun nodeOf(task: RunTask, init: ChangeScope.(RunTaskRequestEntity) -> Unit = {}) = request(task, init).let { await { it.runNodeEntity } }

/** The whole output of [entity], attached through the plugin's API. */
fun output(entity: Entity, lastTimestamp: Long = 0) = runBlocking {
  withTimeout(20_000) {
    api(AttachApi).attach(entity[Durable.Id], emptyFlow(), lastTimestamp).toList().flatten().joinToString("") { it.text }
  }
}
