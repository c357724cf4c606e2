// Stand-in for the host's run configuration entities (fleet.common.run.impl); only what the project
// calls.
package fleet.common.run.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.settings.HostSettingKey
import fleet.protocol.run.RunTask

val recentConfigurationsSize = HostSettingKey("recentConfigurationsSize", 10)

/** Ties a run config to the entity that owns it. */
data class ConfigurationComposition(override val eid: EID) : Entity {
  val owner: Entity by ownerAttr

  companion object : EntityType<ConfigurationComposition>(ConfigurationComposition::class, ::ConfigurationComposition) {
    val runConfigurationAttr = requiredRef<RunConfigEntity>("runConfiguration", RefFlags.CASCADE_DELETE_BY)
    val ownerAttr = requiredRef<Entity>("owner", RefFlags.CASCADE_DELETE_BY)
  }
}

data class DocumentBasedRunConfigGroupEntity(override val eid: EID) : Entity {
  val groupName: String by groupNameAttr

  companion object : EntityType<DocumentBasedRunConfigGroupEntity>(DocumentBasedRunConfigGroupEntity::class, ::DocumentBasedRunConfigGroupEntity) {
    val groupNameAttr = requiredTransient<String>("groupName")
  }
}

data class ProvidedRunConfigGroupEntity(override val eid: EID) : Entity {
  val id: String by idAttr

  companion object : EntityType<ProvidedRunConfigGroupEntity>(ProvidedRunConfigGroupEntity::class, ::ProvidedRunConfigGroupEntity) {
    val idAttr = requiredTransient<String>("id", Indexing.UNIQUE)
    val nameAttr = requiredTransient<String>("name")
    val projectRootAttr = requiredRef<SharedProjectRootEntity>("projectRoot", RefFlags.CASCADE_DELETE_BY)
  }
}

sealed class RunConfigSnapshot {
  abstract val runTask: RunTask
  abstract val navigationKey: String?

  data class DocumentBased(override val runTask: RunTask, val groupName: String) : RunConfigSnapshot() {
    override val navigationKey: String? get() = null
  }

  sealed class TaskBased : RunConfigSnapshot() {
    abstract val projectRootId: ProjectRootId?
    abstract override val navigationKey: String
  }

  data class Provided(
    override val runTask: RunTask,
    override val projectRootId: ProjectRootId,
    override val navigationKey: String,
    val groupId: String?,
    val fileAddress: FileAddress?,
  ) : TaskBased()

  data class Other(override val runTask: RunTask, override val projectRootId: ProjectRootId?, override val navigationKey: String) : TaskBased()
}

data class RecentRunConfigEntity(override val eid: EID) : Entity {
  val order: Long by orderAttr
  val snapshot: RunConfigSnapshot by snapshotAttr

  companion object : EntityType<RecentRunConfigEntity>(RecentRunConfigEntity::class, ::RecentRunConfigEntity) {
    val orderAttr = requiredTransient<Long>("order")
    val snapshotAttr = requiredTransient<RunConfigSnapshot>("snapshot")
  }
}

data class RecentRunConfigLinkEntity(override val eid: EID) : Entity {
  val recent: RecentRunConfigEntity by recentAttr

  companion object : EntityType<RecentRunConfigLinkEntity>(RecentRunConfigLinkEntity::class, ::RecentRunConfigLinkEntity) {
    val recentAttr = requiredRef<RecentRunConfigEntity>("recent", RefFlags.CASCADE_DELETE_BY)
    val configAttr = requiredRef<RunConfigEntity>("config", RefFlags.CASCADE_DELETE_BY)
  }
}

fun getRecentLink(runConfigEntity: RunConfigEntity): RecentRunConfigLinkEntity? = entity(RecentRunConfigLinkEntity.configAttr, runConfigEntity)

data class RunTaskExecutionProblemNotificationPayload(override val eid: EID) : Entity {
  companion object : EntityType<RunTaskExecutionProblemNotificationPayload>(RunTaskExecutionProblemNotificationPayload::class, ::RunTaskExecutionProblemNotificationPayload) {
    val descriptionAttr = requiredTransient<String>("description")
    val runConfigurationNameAttr = requiredTransient<String>("runConfigurationName")
  }
}

data class WorkspaceConfigurationsAvailableNotificationPayload(override val eid: EID) : Entity {
  companion object : EntityType<WorkspaceConfigurationsAvailableNotificationPayload>(WorkspaceConfigurationsAvailableNotificationPayload::class, ::WorkspaceConfigurationsAvailableNotificationPayload) {
    val configurationProviderIdAttr = requiredTransient<String>("configurationProviderId")
    val configurationProviderNameAttr = requiredTransient<String>("configurationProviderName")
    val detectedConfigurationsCountAttr = requiredTransient<Int>("detectedConfigurationsCount")
  }
}
