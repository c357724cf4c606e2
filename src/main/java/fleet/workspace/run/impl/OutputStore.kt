/*
 * Holds, in memory, the published output of each entity as a growing list of timestamped commands
 * with a closed flag, plus an unlimited stdin channel. open, publish and close each create the
 * entry on first use, so they share state whichever comes first. attach returns null until one of
 * them has run. Each attach replays the log from lastTimestamp, follows new commands until close,
 * and forwards its stdin into the entity's channel.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the output of each entity in memory, as published, for every attach.
 */
internal class OutputStore : OutputPublisher, OutputAttacher {
  private class Log(val commands: PersistentList<TerminalCommand> = persistentListOf(), val closed: Boolean = false)

  private class Output {
    val log = MutableStateFlow(Log())
    val stdin = Channel<StdinCommand>(Channel.UNLIMITED)
  }

  private val outputs = ConcurrentHashMap<EntityWithOutput, Output>()

  private fun output(entity: EntityWithOutput) = outputs.getOrPut(entity) { Output() }

  override fun open(entity: EntityWithOutput): Flow<StdinCommand> = output(entity).stdin.receiveAsFlow()

  /**
   * update retries on contention, so concurrent publishes each get a distinct, later timestamp.
   * Example: last timestamp 1000 with the clock still at 1000 gives 1001.
   */
  override fun publish(entity: EntityWithOutput, text: String) = output(entity).log.update { log ->
    // Timestamps rise strictly, so lastTimestamp always tells one command from the next.
    val timestamp = maxOf(System.currentTimeMillis(), (log.commands.lastOrNull()?.timestamp ?: 0) + 1)
    Log(log.commands.add(TerminalCommand(text, timestamp)), log.closed)
  }

  override fun close(entity: EntityWithOutput) = output(entity).log.update { Log(it.commands, closed = true) }

  override fun attach(entityWithOutput: EntityWithOutput, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<TerminalCommand>>? {
    val output = outputs[entityWithOutput] ?: return null
    return channelFlow {
      // Every attacher sends into the same per-entity channel, which open exposes to the producer.
      val input = launch { stdin.collect { output.stdin.send(it) } }
      var sent = 0
      // sent counts the commands already handled, so each state emits only the new tail. A state
      // the flow skips costs nothing, because the tail covers everything since the last one seen.
      output.log.transformWhile { log ->
        val commands = log.commands.subList(sent, log.commands.size).filter { it.timestamp >= lastTimestamp }
        if (commands.isNotEmpty()) emit(commands)
        sent = log.commands.size
        // Returning false after a closed log emits its final commands first, and then ends the
        // flow.
        !log.closed
      }.collect { send(it) }
      // Stops forwarding stdin once the output has ended.
      input.cancel()
    }
  }
}
