/*
 * Builds a change-scope callback that turns one RunTasksExecutionProblem into a shared
 * notification. Inside the shared scope, it creates a payload entity holding the problem's
 * description and run configuration name, then hands that payload to sharedNotification.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.notifications.sharedNotification
import fleet.common.run.impl.RunTaskExecutionProblemNotificationPayload
import fleet.kernel.shared
import fleet.protocol.run.RunTasksExecutionProblem

internal class ShareExecutionProblemNotification(
  private val problem: RunTasksExecutionProblem
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.shared {
      sharedNotification(new(RunTaskExecutionProblemNotificationPayload) {
        it.set(RunTaskExecutionProblemNotificationPayload.descriptionAttr, problem.description)
        it.set(RunTaskExecutionProblemNotificationPayload.runConfigurationNameAttr, problem.runConfigurationName)
      })
    }
  }
}
