/*
 * Creates, inside a change, the group entity for one provider's run configs under one project
 * root. The id is the caller's groupId, the name is the provider's presentable name, and the root
 * attribute ties the group to its project.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.common.topology.Service
import fleet.protocol.run.RunTaskCollectorApi

/**
 * The group of the run configs that one provider gives for one project root.
 */
internal class NewProvidedRunConfigGroup(
  private val service: Service<RunTaskCollectorApi>,
  private val rootEntity: SharedProjectRootEntity,
  private val groupId: String,
) : (ChangeScope) -> ProvidedRunConfigGroupEntity {
  override fun invoke(scope: ChangeScope): ProvidedRunConfigGroupEntity =
    scope.new(ProvidedRunConfigGroupEntity) {
      // ProvidedRunConfigsTest finds groups by an id made of the root's durable id text followed
      // by the provider name.
      it[ProvidedRunConfigGroupEntity.idAttr] = groupId
      it[ProvidedRunConfigGroupEntity.nameAttr] = service.provider.providerPresentableName
      it[ProvidedRunConfigGroupEntity.projectRootAttr] = rootEntity
    }
}
