/*
 * Handles one run task request: it saves open documents, may record the config in recents, starts
 * the task, and then links the resulting run node back to the request.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.exists

import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.waitForWorkspaceDocumentService
import fleet.kernel.plugins.PluginScope
import fleet.kernel.tryWithEntities
import fleet.kernel.withEntities

import kotlinx.coroutines.CoroutineScope

internal class RunTaskRequestHandler(
  private val taskRequest: RunTaskRequestEntity,
  private val scope: PluginScope,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // Requests that were deleted, already have a node, or already failed are left alone, so a
    // handled request is not started again.
    if (!taskRequest.exists() || taskRequest.runNodeEntity != null || taskRequest.error != null) {
      return
    }

    val (runConfig, task) = withEntities(taskRequest) {
      val documentService = waitForWorkspaceDocumentService()
      documentService.autoSaveAll()

      val runConfig = taskRequest.runConfigEntity
      val task = taskRequest.runTask

      // addToRecent is compared with true, so a null value counts as no.
      if (runConfig != null && taskRequest.addToRecent == true) {
        tryWithEntities(runConfig, AddRunConfigToRecents(runConfig, task))
      }

      runConfig to task
    }
    // the task is started outside of the entities context
    val runNode = runTask(task, scope)

    withEntities(runNode, LinkStartedRunNode(taskRequest, runNode, runConfig))
  }
}
