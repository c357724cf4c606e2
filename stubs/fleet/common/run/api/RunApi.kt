// Stand-in for the host's run entities and APIs (fleet.common.run.api); only what the project calls.
package fleet.common.run.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.all
import fleet.api.FileAddress
import fleet.api.Location
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.output.EntityWithOutput
import fleet.common.run.impl.ConfigurationComposition
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.kernel.change
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json

val jsonIgnoreUnknownKeys = lazy { Json { ignoreUnknownKeys = true } }

data class StdinCommand(val text: String)

data class TerminalCommand(val text: String, val timestamp: Long)

interface AttachApi {
  suspend fun attach(entityWithOutput: UID, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<TerminalCommand>>

  companion object : RemoteApiDescriptor<AttachApi>()
}

enum class RunNodeStatus { RUNNING, STOPPED }

data class RunNodeEntity(override val eid: EID) : EntityWithOutput {
  val status: RunNodeStatus by statusAttr
  val sharedIdentity: SharedRunNodeIdentity? by sharedIdentityAttr

  companion object : EntityType<RunNodeEntity>(RunNodeEntity::class, ::RunNodeEntity) {
    val titleAttr = requiredTransient<String>("title")
    val statusAttr = requiredTransient<RunNodeStatus>("status")
    val sharedIdentityAttr = optionalRef<SharedRunNodeIdentity>("sharedIdentity")
  }
}

/** Nodes run one after another; its output is theirs. */
data class SequentialRunNodeEntity(override val eid: EID) : EntityWithOutput {
  val nodes: List<RunNodeEntity> by nodesAttr

  companion object : EntityType<SequentialRunNodeEntity>(SequentialRunNodeEntity::class, ::SequentialRunNodeEntity) {
    val nodesAttr = manyRef<RunNodeEntity>("nodes")
  }
}

/** What the runs of one configuration share: the latest root node among them. */
data class SharedRunNodeIdentity(override val eid: EID) : Entity {
  val latestRoot: RunNodeEntity by latestRootAttr

  companion object : EntityType<SharedRunNodeIdentity>(SharedRunNodeIdentity::class, ::SharedRunNodeIdentity) {
    val keyAttr = requiredTransient<String>("key", Indexing.UNIQUE)
    val latestRootAttr = requiredRef<RunNodeEntity>("latestRoot")
  }
}

interface RunConfigEntity : Entity {
  val name: String get() = this[nameAttr]
  val type: TaskType get() = this[typeAttr]
  val navigationKey: String? get() = this[navigationKeyAttr]

  companion object : Mixin<RunConfigEntity>(RunConfigEntity::class) {
    val nameAttr = requiredTransient<String>("name")
    val typeAttr = requiredTransient<TaskType>("type")
    val navigationKeyAttr = optionalTransient<String>("navigationKey")
    val nodesAttr = manyRef<RunNodeEntity>("nodes")
  }
}

fun RunConfigEntity.getDefaultNavigationKey(): String = "${type.id}/$name"

val RunConfigEntity.defaultNavigationKey: String @JvmName("defaultNavigationKey") get() = getDefaultNavigationKey()

data class DocumentBasedRunConfigEntity(override val eid: EID) : RunConfigEntity {
  val groupEntity: DocumentBasedRunConfigGroupEntity by groupEntityAttr

  companion object : EntityType<DocumentBasedRunConfigEntity>(DocumentBasedRunConfigEntity::class, ::DocumentBasedRunConfigEntity, RunConfigEntity) {
    val groupEntityAttr = requiredRef<DocumentBasedRunConfigGroupEntity>("group", RefFlags.CASCADE_DELETE_BY)
  }
}

data class RunConfigPresentation(val text: String)

data class ProvidedRunConfigEntity(override val eid: EID) : RunConfigEntity {
  val sharedProjectRootEntity: SharedProjectRootEntity by sharedProjectRootEntityAttr
  val location: Location by locationAttr
  val groupEntity: ProvidedRunConfigGroupEntity? by groupEntityAttr
  val presentation: RunConfigPresentation? by presentationAttr

  companion object : EntityType<ProvidedRunConfigEntity>(ProvidedRunConfigEntity::class, ::ProvidedRunConfigEntity, RunConfigEntity) {
    val sharedProjectRootEntityAttr = requiredRef<SharedProjectRootEntity>("projectRoot", RefFlags.CASCADE_DELETE_BY)
    val locationAttr = requiredTransient<Location>("location")
    val groupEntityAttr = optionalRef<ProvidedRunConfigGroupEntity>("group", RefFlags.CASCADE_DELETE_BY)
    val ownerAttr = requiredRef<Entity>("owner")
    val presentationAttr = optionalTransient<RunConfigPresentation>("presentation")
  }
}

data class RunTaskConfigEntity(override val eid: EID) : RunConfigEntity {
  val sharedProjectRootEntity: SharedProjectRootEntity? by sharedProjectRootEntityAttr

  companion object : EntityType<RunTaskConfigEntity>(RunTaskConfigEntity::class, ::RunTaskConfigEntity, RunConfigEntity) {
    val sharedProjectRootEntityAttr = optionalRef<SharedProjectRootEntity>("projectRoot", RefFlags.CASCADE_DELETE_BY)
  }
}

/** The task config with [navigationKey], or a new one for [runTask] owned by [owner]. */
suspend fun getOrCreateRunTaskConfiguration(runTask: RunTask, projectRoot: SharedProjectRootEntity, owner: Entity, navigationKey: String?): RunTaskConfigEntity =
  change {
    RunTaskConfigEntity.all().firstOrNull { it.navigationKey == navigationKey } ?: new(RunTaskConfigEntity) { config ->
      config[RunConfigEntity.nameAttr] = runTask.title
      config[RunConfigEntity.typeAttr] = runTask.type
      config[RunConfigEntity.navigationKeyAttr] = navigationKey
      config[RunTaskConfigEntity.sharedProjectRootEntityAttr] = projectRoot
      new(ConfigurationComposition) {
        it[ConfigurationComposition.runConfigurationAttr] = config
        it[ConfigurationComposition.ownerAttr] = owner
      }
    }
  }

data class RunTaskRequestEntity(override val eid: EID) : Entity {
  val runTask: RunTask by runTaskAttr
  val runConfigEntity: RunConfigEntity? by runConfigEntityAttr
  val addToRecent: Boolean? by addToRecentAttr
  val isHidden: Boolean get() = this[isHiddenAttr] == true
  val runNodeEntity: RunNodeEntity? by runNodeEntityAttr
  val sharedRunNodeIdentity: SharedRunNodeIdentity? by sharedRunNodeIdentityAttr
  val error: String? by errorAttr

  companion object : EntityType<RunTaskRequestEntity>(RunTaskRequestEntity::class, ::RunTaskRequestEntity) {
    val runTaskAttr = requiredTransient<RunTask>("runTask")
    val runConfigEntityAttr = optionalRef<RunConfigEntity>("runConfig")
    val addToRecentAttr = optionalTransient<Boolean>("addToRecent")
    val isHiddenAttr = optionalTransient<Boolean>("isHidden")
    val runNodeEntityAttr = optionalRef<RunNodeEntity>("runNode")
    val sharedRunNodeIdentityAttr = optionalRef<SharedRunNodeIdentity>("sharedRunNodeIdentity")
    val errorAttr = optionalTransient<String>("error")
  }
}

/** The project root that holds the task's working folder. */
fun RunTask.projectDir(): FileAddress? = SharedProjectRootEntity.all().map { it.fileAddress }
  .firstOrNull { it.hostId == workingDir.hostId && workingDir.path.path.startsWith(it.path.path) }
