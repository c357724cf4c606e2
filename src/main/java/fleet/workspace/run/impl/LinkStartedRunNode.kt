/*
 * Records a started run node against its task request by applying LinkRunNodeChange in one change,
 * passing the run config along even when it is null; the scope is unused.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope

internal class LinkStartedRunNode(
  private val taskRequest: RunTaskRequestEntity,
  private val runNode: RunNodeEntity,
  private val runConfig: RunConfigEntity?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    change(LinkRunNodeChange(taskRequest, runNode, runConfig))
  }
}
