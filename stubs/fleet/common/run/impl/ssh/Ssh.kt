// Stand-in for the host's SSH agent forwarding API and entity (fleet.common.run.impl.ssh); only what
// the project calls.
package fleet.common.run.impl.ssh

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.Socket
import fleet.rpc.core.Blob
import fleet.rpc.core.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel

/** One SSH session's agent forwarding. */
data class SshAgentForwardingEntity(override val eid: EID) : Entity {
  companion object : EntityType<SshAgentForwardingEntity>(SshAgentForwardingEntity::class, ::SshAgentForwardingEntity)
}

interface SshAgentApi {
  /** Listens on a Unix socket at [remotePath] for [forwarding], handing on each connection. */
  suspend fun forward(forwarding: UID, remotePath: String): ReceiveChannel<Socket<Blob>>

  companion object : RemoteApiDescriptor<SshAgentApi>()
}
