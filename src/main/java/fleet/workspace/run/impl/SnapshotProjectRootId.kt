/*
 * Supplies the project root id of a snapshot by reading it from the task-based snapshot form.
 */
package fleet.workspace.run.impl

import fleet.api.ProjectRootId
import fleet.common.run.impl.RunConfigSnapshot

internal class SnapshotProjectRootId(private val snapshot: RunConfigSnapshot) : () -> ProjectRootId? {
  override fun invoke(): ProjectRootId? {
    return (snapshot as RunConfigSnapshot.TaskBased).projectRootId
  }
}
