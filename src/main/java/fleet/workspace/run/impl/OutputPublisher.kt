package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.all
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.output.EntityWithOutput
import kotlinx.coroutines.flow.Flow

/**
 * Where producers put the output of an entity.
 */
interface OutputPublisher {
  /** Makes the output of [entity] attachable before anything is published; gives its stdin. */
  fun open(entity: EntityWithOutput): Flow<StdinCommand>

  /**
   * Text is appended in call order; producers publish after open and before close.
   */
  fun publish(entity: EntityWithOutput, text: String)

  /** Ends the output; attached flows complete. */
  fun close(entity: EntityWithOutput)
}

/** The publisher of the highest priority. */
internal fun outputPublisher(): OutputPublisher = OutputPublisherEntity.all().maxBy { it.priority }.publisher
