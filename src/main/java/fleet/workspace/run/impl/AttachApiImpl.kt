/*
 * Streams terminal output for a run entity identified by UID, while forwarding the caller's stdin
 * to it. The public attach looks up the entity, wraps stdin in a channel whose forwarding is
 * cancelled when the attach's job completes, and delegates to the private attach. That method
 * recursively merges every member node of a sequential group, otherwise takes the flow from the
 * highest-priority attacher that returns one, gives an empty flow for a stopped node, and throws
 * in all other cases.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.all
import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.AttachApi
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.kernel.withEntities
import fleet.util.UID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

internal class AttachApiImpl(private val pluginScope: PluginScope) : AttachApi {
  override suspend fun attach(
    entityWithOutput: UID,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<TerminalCommand>> = channelFlow {
    // The cast throws unless the UID resolves to an EntityWithOutput.
    val outputHolderEntity = entity(entityWithOutput) as EntityWithOutput
    withEntities(outputHolderEntity) {
      attach(outputHolderEntity, receiveAsFlowStdin(outputHolderEntity, stdin), lastTimestamp).collect { send(it) }
    }
  }

  @OptIn(ExperimentalCoroutinesApi::class)
  private suspend fun attach(
    entityWithOutput: EntityWithOutput,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<TerminalCommand>> =
    // A sequential group of nodes aggregates the output of all its nodes into a single flow.
    (entityWithOutput as? SequentialRunNodeEntity)?.let { sequential ->
      channelFlow {
        // The query re-emits the whole node set on each change, so this set makes each node attach
        // only once; a set {a} followed by {a, b} sends only b the second time.
        val sent = HashSet<RunNodeEntity>()
        query { sequential.nodes.toSet() }.asValuesFlow().collect { nodes ->
          nodes.filter(sent::add).forEach { send(it) }
        }
      }.flatMapMerge { node ->
        attach(node, stdin, lastTimestamp)
      }
    } ?: OutputAttacherEntity.all().sortedByDescending { it.priority }
      // The first attacher that provides an output wins.
      .firstNotNullOfOrNull { attachEntity ->
        attachEntity.attacher.attach(entityWithOutput, stdin, lastTimestamp)
      } ?: // No attachers? Maybe the process is finished.
    entityWithOutput.let { if (it is RunNodeEntity && it.status == RunNodeStatus.STOPPED) emptyFlow() else null } ?:
    error("no output attached to $entityWithOutput")

  /**
   * All nested attaches share the returned flow, and receiveAsFlow hands each command to just one
   * collector.
   */
  suspend fun receiveAsFlowStdin(outputHolderEntity: EntityWithOutput, stdin: Flow<StdinCommand>): Flow<StdinCommand> {
    val channel = Channel<StdinCommand>()
    // Forwards stdin into the channel while the output holder entity exists and the attach lasts,
    // then closes the channel.
    val forwarding = pluginScope.launch {
      // Closing with the caught failure passes it on to readers, while normal completion closes
      // the channel with a null cause.
      var cause: Throwable? = null
      try {
        withEntities(outputHolderEntity) {
          stdin.collect { channel.send(it) }
        }
      }
      catch (e: Throwable) {
        cause = e
        throw e
      }
      finally {
        channel.close(cause)
      }
    }
    // The forwarding ends with the attach that reads the channel.
    currentCoroutineContext().job.invokeOnCompletion { forwarding.cancel() }
    return channel.receiveAsFlow()
  }
}
