// Stand-in for the host's workspace topology (fleet.common.topology): one host, this machine, and
// the services registered on it; only what the project, and the host's part of the start, call.
package fleet.common.topology

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.all
import fleet.api.ArchiveApi
import fleet.api.DownloadApi
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.commit
import fleet.kernel.rete.Query
import fleet.rpc.core.RemoteApiDescriptor
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface Filesystem {
  companion object {
    fun lookup(hostId: String): FsApi? = hosts.firstOrNull { it.id == hostId }?.fs
  }
}

private val hosts = CopyOnWriteArrayList<Host>()

class Host(val id: String, downloadFolder: Path) {
  val os: String = System.getProperty("os.name")
  val fs = FsApi()
  val download = DownloadApi(downloadFolder)
  val archive = ArchiveApi()
  val settings = ConcurrentHashMap<String, Any>()

  companion object {
    fun query(hostId: String): Query<Host> = Query { hosts.filter { it.id == hostId } }
  }
}

class Endpoint(val route: String)

class ServiceProvider(val endpoint: Endpoint, val providerPresentableName: String)

class Service<A : Any>(val api: A, val provider: ServiceProvider)

class ApiRegistration(internal val provider: ServiceProvider)

internal data class ServiceEntity(override val eid: EID) : Entity {
  val api: RemoteApiDescriptor<*> by ApiAttr
  val service: Service<*> by ServiceAttr

  companion object : EntityType<ServiceEntity>(ServiceEntity::class, ::ServiceEntity) {
    val ApiAttr = requiredTransient<RemoteApiDescriptor<*>>("api")
    val ServiceAttr = requiredTransient<Service<*>>("service")
  }
}

/** Registers [impl] for [api], in place of what this provider registered for it before. */
fun <A : Any> ApiRegistration.register(api: RemoteApiDescriptor<A>, impl: A) {
  commit {
    ServiceEntity.all().filter { it.api == api && it.service.provider.endpoint.route == provider.endpoint.route }.forEach { delete(it) }
    new(ServiceEntity) {
      it[ServiceEntity.ApiAttr] = api
      it[ServiceEntity.ServiceAttr] = Service(impl, provider)
    }
  }
}

@Suppress("UNCHECKED_CAST")
fun <A : Any> services(api: RemoteApiDescriptor<A>): List<Service<A>> =
  ServiceEntity.all().filter { it.api == api }.map { it.service as Service<A> }

/** The host's part: this machine as the workspace host, with [projectRoot] as its project root. */
fun startWorkspace(projectRoot: Path, hostId: String = "local"): Host {
  val host = Host(hostId, projectRoot.resolve(".downloads"))
  hosts += host
  commit {
    new(SharedProjectRootEntity) {
      it[SharedProjectRootEntity.idAttr] = ProjectRootId(projectRoot.toString())
      it[SharedProjectRootEntity.fileAddressAttr] = FileAddress(hostId, ProtocolPath(projectRoot.toString()))
    }
  }
  return host
}
