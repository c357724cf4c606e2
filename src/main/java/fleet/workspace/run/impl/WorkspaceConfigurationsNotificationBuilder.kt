/*
 * Builds a shared notification saying a provider has detected workspace run configurations. When
 * invoked with a shared change scope, it creates a payload entity and wraps it with
 * sharedNotification, returning that result.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.Entity
import fleet.common.notifications.sharedNotification
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotificationPayload
import fleet.common.topology.Service
import fleet.kernel.SharedChangeScope
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskDescriptor
import fleet.util.capitalizeLocaleAgnostic

internal class WorkspaceConfigurationsNotificationBuilder(private val service: Service<RunTaskCollectorApi>, private val tasks: Map<String, TaskDescriptor>) : (SharedChangeScope) -> Entity {
  override fun invoke(sharedScope: SharedChangeScope): Entity {
    return sharedScope.sharedNotification(sharedScope.new(
      WorkspaceConfigurationsAvailableNotificationPayload) {
      // The provider's endpoint route is stored as the provider id.
      it[WorkspaceConfigurationsAvailableNotificationPayload.configurationProviderIdAttr] = service.provider.endpoint.route
      // The provider's presentable name is capitalized without depending on the default locale.
      it[WorkspaceConfigurationsAvailableNotificationPayload.configurationProviderNameAttr] = service.provider.providerPresentableName.capitalizeLocaleAgnostic()
      // The count is the number of map entries, so descriptors that share one key count once.
      it[WorkspaceConfigurationsAvailableNotificationPayload.detectedConfigurationsCountAttr] = tasks.size
    })
  }
}
