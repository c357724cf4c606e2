package fleet.workspace.run.example

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.run.api.AttachApi
import fleet.common.run.api.StdinCommand
import fleet.common.topology.services
import fleet.common.topology.startWorkspace
import fleet.kernel.plugins.loadPlugin
import fleet.protocol.run.RunAnythingApi
import fleet.workspace.run.impl.RunWorkspacePlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Does the host's part: brings up the stand-in workspace for the current folder, loads the plugin,
 * runs the command line given as arguments, prints its output and forwards standard input to it.
 */
fun main(args: Array<String>) {
  runBlocking {
    // Path.of("") resolves to the current working directory, which serves both as the workspace
    // root and as the command's working folder.
    val projectRoot = Path.of("").toAbsolutePath()
    val host = startWorkspace(projectRoot)
    loadPlugin(RunWorkspacePlugin, CoroutineScope(Dispatchers.Default))
    // Quoting keeps an empty or spaced argument as one word for splitCommandLine; for example
    // ["ls", "my dir"] becomes "ls 'my dir'".
    val commandLine = args.joinToString(" ") { if (it.isEmpty() || it.any(Char::isWhitespace)) "'$it'" else it }
    val node = services(RunAnythingApi).single().api.run(commandLine, FileAddress(host.id, ProtocolPath(projectRoot.toString())))
    val stdin = System.`in`.bufferedReader().lineSequence().asFlow().map { StdinCommand("$it\n") }.flowOn(Dispatchers.IO)
    // Timestamp 0 asks for the whole output from its first command.
    services(AttachApi).single().api.attach(node, stdin, 0).collect { commands ->
      commands.forEach { print(it.text) }
      System.out.flush()
    }
  }
  // The plugin's scope is never cancelled here, so the process is ended explicitly once the output
  // closes.
  exitProcess(0)
}
