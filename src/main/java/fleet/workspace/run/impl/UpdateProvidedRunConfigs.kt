/*
 * Syncs the provided run configurations of one group with a map of task descriptors keyed by name,
 * inside a change scope. It updates configs that match by name, creates missing ones and deletes
 * stale ones. It then records the detected count on the provider's notification payload and
 * returns that payload entity.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotificationPayload
import fleet.common.topology.Service
import fleet.kernel.shared
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskDescriptor

internal class UpdateProvidedRunConfigs(
  private val groupId: String,
  private val tasks: Map<String, TaskDescriptor>,
  private val service: Service<RunTaskCollectorApi>,
  private val rootEntity: SharedProjectRootEntity
) : (ChangeScope) -> Entity {
  override fun invoke(scope: ChangeScope): Entity {
    // Reuses the group that has this id, or creates it through NewProvidedRunConfigGroup in
    // default part 2.
    val group: ProvidedRunConfigGroupEntity = entity(ProvidedRunConfigGroupEntity.idAttr, groupId)
      ?: scope.withDefaultPart(2, NewProvidedRunConfigGroup(service, rootEntity, groupId))
    // Configs are keyed by name; associateBy keeps the last config for any repeated name.
    val oldRunConfigs = entities(ProvidedRunConfigEntity.groupEntityAttr, group).associateBy { it.name }
    for ((name, task) in tasks) {
      val old = oldRunConfigs[name]
      if (old != null) {
        // Only the type is refreshed on a config that already exists.
        scope.set(old, RunConfigEntity.typeAttr, task.type)
      }
      else {
        scope.withDefaultPart(2, ProvidedRunConfigInitializer(task, rootEntity, group))
      }
    }
    // Subtracting the task keys leaves the stale configs; for example, old {a, b} and tasks {b, c}
    // deletes a.
    for (oldRunConfig in (oldRunConfigs - tasks.keys).values) {
      scope.delete(oldRunConfig)
    }

    // Update the count on an existing notification of this provider, or share a new notification
    val payload = entity(
      WorkspaceConfigurationsAvailableNotificationPayload.configurationProviderIdAttr,
      service.provider.endpoint.route
    )
    // The count is tasks.size, all detected tasks, not just the newly created ones.
    return if (payload != null) {
      scope.set(payload, WorkspaceConfigurationsAvailableNotificationPayload.detectedConfigurationsCountAttr, tasks.size)
      payload
    }
    else {
      if (logger.isDebugEnabled) logger.debug("Create notification about detected run configurations")
      scope.shared(WorkspaceConfigurationsNotificationBuilder(service, tasks))
    }
  }
}
