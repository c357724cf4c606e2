/*
 * Resolves a project root id to its shared entity by looking it up on the entity's id attribute. A
 * null id gives null.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.entity

import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity

internal object SharedProjectRootById : (ProjectRootId?) -> SharedProjectRootEntity? {
  override fun invoke(id: ProjectRootId?): SharedProjectRootEntity? {
    return if (id != null) entity(SharedProjectRootEntity.idAttr, id) else null
  }
}
