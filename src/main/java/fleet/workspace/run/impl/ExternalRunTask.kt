package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.Entity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.launchOnEachService
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.topology.Service
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.protocol.run.RunTaskCollectorApi
import fleet.rpc.client.durable
import fleet.util.logging.KLogger
import kotlinx.coroutines.flow.toList

internal val logger: KLogger by lazy {
  externalRunTaskLogger()
}

suspend fun fetchExternalRunTasks() {
  launchOnEachService(RunTaskCollectorApi) { rootEntity, service ->
    durable {
      fetchRunTasksFromApi(rootEntity, service)
    }
  }
}


suspend fun collectExecutionTasks() {
  launchOnEachService(RunTaskCollectorApi) { rootEntity, service ->
    durable {
      collectExecutionTasksBlock(service, rootEntity)
    }
  }
}


suspend fun showNotificationOnExecutionProblem() {
  launchOnEachService(RunTaskCollectorApi) { rootEntity, service ->
    durable {
      showNotificationOnExecutionProblemBlock(service, rootEntity)
    }
  }
}

/**
 * @param rootEntity - root project entity for which we need configurations.
 * @param service - service instance with provider data
 */
private suspend fun fetchRunTasksFromApi(
  rootEntity: SharedProjectRootEntity,
  service: Service<RunTaskCollectorApi>,
): Entity = durable {
  // Tasks are keyed by name, so if the provider reports two tasks with the same name, only the
  // last one collected is kept and turned into a run configuration.
  val tasks = service.api.findAllProjectRunTasks(rootEntity.id)
    .toList()
    .associateBy { it.name }
  // The durable id and the provider name are joined with no separator, giving one group per root
  // and provider; the group with that id is reused on a later fetch.
  val groupId = "${rootEntity[Durable.Id].id}${service.provider.providerPresentableName}"
  logger.debug {
    "New provided run configurations are available: $tasks"
  }
  change(UpdateProvidedRunConfigs(groupId, tasks, service, rootEntity))
}

internal fun externalRunTaskLogger() = KLogger("fleet.workspace.run.impl.ExternalRunTask")

/** Each task that the provider asks to execute becomes a task request for the run runner. */
internal suspend fun collectExecutionTasksBlock(service: Service<RunTaskCollectorApi>, rootEntity: SharedProjectRootEntity) {
  service.api.tasksToExecute(rootEntity.id).collect { task ->
    change { new(RunTaskRequestEntity) { it[RunTaskRequestEntity.runTaskAttr] = task } }
  }
}

internal suspend fun showNotificationOnExecutionProblemBlock(service: Service<RunTaskCollectorApi>, rootEntity: SharedProjectRootEntity) {
  service.api.executionProblems(rootEntity.id).collect { problem ->
    change(ShareExecutionProblemNotification(problem))
  }
}
