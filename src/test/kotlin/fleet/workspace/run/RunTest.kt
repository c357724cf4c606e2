/*
 * Runs tasks end to end through the plugin's remote APIs and checks the results: process output
 * with stdin, environment merging, attach from a timestamp, output of sequential nodes, run
 * identities per config, and failed requests. Most tests submit a task with nodeOf or request and
 * read the whole output with output(); others make nodes by hand and write their output through
 * the publisher. The last test drives the PowerShell line transformer alone.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.exec.Line
import fleet.api.exec.LineShellMarker
import fleet.api.exec.ShellMarker
import fleet.common.run.api.AttachApi
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.StdinCommand
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.protocol.run.RunAnythingApi
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.newRunNode
import fleet.workspace.run.impl.RunTaskRequestHandler
import fleet.workspace.run.impl.environmentFile
import fleet.workspace.run.impl.outputPublisher
import fleet.workspace.run.impl.terminal.TerminalPwshLineTransformer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files

class RunTest {
  /**
   * Reading Workspace first makes sure the plugin is loaded before the publisher is looked up;
   * tests use it to open, write and close the output of nodes they made themselves.
   */
  private val publisher = Workspace.let { outputPublisher() }

  @Test
  fun `run anything runs a command line with stdin and ends with it`() = runBlocking {
    // The escaped dollar keeps Kotlin from interpolating, so the shell gets $x; read waits for the
    // stdin line sent below.
    val node = api(RunAnythingApi).run("sh -c 'echo one; echo two >&2; read x; echo got-\$x'", Workspace.dir)
    val stdin = flowOf(StdinCommand("typed-line\n"))
    // toList returns only when the output stream ends, so the process must read stdin and exit
    // within the timeout; stdout and stderr come back in one stream.
    val output = withTimeout(20_000) { api(AttachApi).attach(node, stdin, 0).toList() }.flatten().joinToString("") { it.text }
    assertEquals("one\ntwo\ngot-typed-line\n", output)
  }

  @Test
  fun `env file variables go under the task's own`() {
    val envFile = Files.writeString(Workspace.root.resolve("test.env"), "A=1\nB=2\n")
    val address = FileAddress(Workspace.host.id, ProtocolPath(envFile.toString()))
    val print = arrayOf("sh", "-c", "echo \$A\$B")
    // A=1 comes from the file and B=3 from the task, which wins over the file's B=2, so echo
    // prints 13.
    assertEquals("13\n", output(nodeOf(commandTask(*print, environment = mapOf("B" to "3"), envFile = address))))
    Workspace.host.settings[environmentFile.name] = "test.env"
    try {
      assertEquals("13\n", output(nodeOf(commandTask(*print, environment = mapOf("B" to "3")))))
      Files.writeString(envFile, "A=1\nmalformed\n")
      // One malformed line makes the whole file ignored: A is empty and only B=3 is printed.
      assertEquals("3\n", output(nodeOf(commandTask(*print, environment = mapOf("B" to "3")))))
    }
    finally {
      Workspace.host.settings.remove(environmentFile.name)
    }
  }

  @Test
  fun `a blank program gives a stopped node with no output`() {
    val node = nodeOf(commandTask(" "))
    assertEquals(RunNodeStatus.STOPPED, node.status)
    assertEquals("", output(node))
  }

  @Test
  fun `attach serves output from the last timestamp and fails with no output`() = runBlocking {
    val node = change { newRunNode("node", RunNodeStatus.RUNNING) }
    publisher.open(node)
    publisher.publish(node, "old ")
    publisher.publish(node, "new")
    publisher.close(node)
    // The first attach reads all chunks from timestamp 0; asking again from the second chunk's own
    // timestamp gives that chunk and not the first.
    val secondTimestamp = api(AttachApi).attach(node[Durable.Id], emptyFlow(), 0).toList().flatten()[1].timestamp
    assertEquals("new", output(node, secondTimestamp))
    val silent = change { newRunNode("node", RunNodeStatus.RUNNING) }
    assertThrows<IllegalStateException> { output(silent) }
    // Without Unit, the runBlocking body would end with assertThrows' result and the test method
    // would not return Unit.
    Unit
  }

  @Test
  fun `a sequential node merges its nodes' output, each once`() = runBlocking {
    suspend fun node(text: String) = change { newRunNode("node", RunNodeStatus.RUNNING) }.also { publisher.publish(it, text); publisher.close(it) }
    val first = node("a")
    val sequential = change { new(SequentialRunNodeEntity) { it[SequentialRunNodeEntity.nodesAttr] = listOf(first) } }
    val texts = Channel<String>(Channel.UNLIMITED)
    // The collector forwards each text to an unlimited channel from the background and is
    // cancelled at the end rather than awaited.
    val attached = launch(Dispatchers.Default) { api(AttachApi).attach(sequential[Durable.Id], emptyFlow(), 0).collect { it.forEach { texts.send(it.text) } } }
    val received = mutableListOf(withTimeout(20_000) { texts.receive() })
    for (text in listOf("b", "c")) {
      val next = node(text)
      // A node added after attach started must still be followed; if a node's output were sent
      // twice, the next receive would get the repeat instead of the new text.
      change { add(sequential, SequentialRunNodeEntity.nodesAttr, next) }
      received += withTimeout(20_000) { texts.receive() }
    }
    attached.cancel()
    assertEquals(listOf("a", "b", "c"), received)
  }

  @Test
  fun `the run runner links nodes to a shared identity per config`() = runBlocking {
    val config = change {
      new(RunTaskConfigEntity) {
        it[RunConfigEntity.nameAttr] = "identity"
        it[RunConfigEntity.typeAttr] = TaskType("commandLine")
        it[RunConfigEntity.navigationKeyAttr] = "identity-key"
      }
    }
    val ofConfig: ChangeScope.(RunTaskRequestEntity) -> Unit = { it[RunTaskRequestEntity.runConfigEntityAttr] = config }
    val first = request(commandTask("true"), ofConfig)
    // The run node and the shared identity are set after the change, so both are awaited.
    val firstNode = await { first.runNodeEntity }
    val identity = await { first.sharedRunNodeIdentity }
    assertEquals(firstNode, identity.latestRoot)
    assertEquals(identity, firstNode.sharedIdentity)
    assertTrue(firstNode in config[RunConfigEntity.nodesAttr])
    val secondNode = nodeOf(commandTask("true"), ofConfig)
    // A second run of the same config becomes the identity's latest root, and the first node is
    // deleted.
    assertEquals(secondNode, await { identity.latestRoot.takeIf { it == secondNode } })
    assertFalse(firstNode.exists())
    // A hidden run also becomes the latest root, yet the earlier node is left in place.
    val hiddenNode = nodeOf(commandTask("true")) { ofConfig(it); it[RunTaskRequestEntity.isHiddenAttr] = true }
    await { identity.latestRoot.takeIf { it == hiddenNode } }
    assertTrue(secondNode.exists())
  }

  @Test
  fun `a request with no launcher for its type gets an error and is not run again`() = runBlocking {
    val failed = request(commandTask("true").copy(type = TaskType("unknown")))
    assertTrue(await { failed.error }.contains("No launcher"))
    // Invoking the handler again on the failed request must not create a run node.
    RunTaskRequestHandler(failed, Workspace.scope)(this)
    assertNull(failed.runNodeEntity)
  }

  @Test
  fun `pwsh markers are bound to lines`() {
    var transformer = TerminalPwshLineTransformer()
    // Each transform gives the next transformer and the line to show, if any; feed keeps the new
    // transformer and returns that line's markers, or null when no line came out.
    fun feed(text: String, wrapped: Boolean = false): List<LineShellMarker>? =
      transformer.transform(Line(text, wrapped)).let { (next, line) -> transformer = next; line?.markers }
    fun marker(column: Int, marker: ShellMarker) = listOf(LineShellMarker(column, marker))
    val prompt = TerminalPwshLineTransformer.PROMPT_MARKER
    // a prompt whose command comes two lines on; a blank line in between keeps the markers queued
    assertNull(feed("$prompt 2"))
    assertEquals(emptyList<LineShellMarker>(), feed(""))
    assertEquals(marker(0, ShellMarker.PROMPT), feed("PS> "))
    assertEquals(marker(1, ShellMarker.COMMAND), feed("echo hi"))
    assertNull(feed(TerminalPwshLineTransformer.OUTPUT_MARKER))
    assertEquals(marker(0, ShellMarker.OUTPUT), feed("hi"))
    assertEquals(emptyList<LineShellMarker>(), feed("plain"))
    // the command token on its own line; a wrapped line passes the command marker on, shifted
    assertNull(feed(prompt))
    assertNull(feed("   1"))
    assertEquals(marker(0, ShellMarker.PROMPT), feed("ab", wrapped = true))
    assertEquals(marker(1, ShellMarker.COMMAND), feed("xyz"))
    // a command marker in the last column before the screen edge is dropped
    assertNull(feed(prompt + " ".repeat(72) + "1"))
    assertEquals(marker(0, ShellMarker.PROMPT), feed("x".repeat(80)))
  }
}
