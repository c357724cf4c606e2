// Stand-in for the host's project roots (fleet.common.fs); only what the project calls.
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.all
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.topology.Service
import fleet.common.topology.services
import fleet.kernel.rete.Query
import fleet.kernel.rete.launchOnEach
import fleet.rpc.core.RemoteApiDescriptor
import kotlinx.coroutines.CoroutineScope

data class SharedProjectRootEntity(override val eid: EID) : Entity {
  val id: ProjectRootId by idAttr
  val fileAddress: FileAddress by fileAddressAttr

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val idAttr = requiredTransient<ProjectRootId>("id", Indexing.UNIQUE)
    val fileAddressAttr = requiredTransient<FileAddress>("fileAddress")
  }
}

/** Runs [f] for each project root and each registered service of [api], while both exist. */
suspend fun <A : Any> launchOnEachService(api: RemoteApiDescriptor<A>, f: suspend CoroutineScope.(SharedProjectRootEntity, Service<A>) -> Unit) =
  Query { SharedProjectRootEntity.all().flatMap { root -> services(api).map { root to it } } }
    .launchOnEach { (root, service) -> f(root, service) }
