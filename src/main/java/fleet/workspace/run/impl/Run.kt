package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.all
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.kernel.change
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query

/**
 * Presents each provided run config with the presenter registered for its task type, again whenever
 * its type or the presenters change.
 */
internal suspend fun startProvidedRunConfigPresentationWorker() {
  // Each provided config gets its own worker.
  ProvidedRunConfigEntity.each().launchOnEach { providedRunConfig ->
    query { ProvidedConfigPresenterEntity.all().firstOrNull { it.taskType == providedRunConfig.type } }.collect { presenter ->
      if (presenter != null) {
        logger.debug { "Presenting $providedRunConfig with $presenter" }
        // presenter.f runs before the change, outside the transaction.
        change(SetProvidedRunConfigPresentation(providedRunConfig, presenter.f(providedRunConfig)))
      }
    }
  }
}
