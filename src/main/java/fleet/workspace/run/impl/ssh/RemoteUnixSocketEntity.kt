/*
 * Models a rhizomedb entity that ties a receive channel of sockets to a remote path and to its
 * owning SSH agent forwarding entity; each property reads the companion attribute it delegates to.
 */
package fleet.workspace.run.impl.ssh

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags

import fleet.api.Socket
import fleet.common.run.impl.ssh.SshAgentForwardingEntity
import fleet.rpc.core.Blob

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.serialization.builtins.serializer

data class RemoteUnixSocketEntity(override val eid: EID) : Entity {
  val socket: ReceiveChannel<Socket<Blob>> by SocketAttr

  val remotePath: String by RemotePathAttr

  val parent: SshAgentForwardingEntity by ParentAttr

  companion object : EntityType<RemoteUnixSocketEntity>(RemoteUnixSocketEntity::class, ::RemoteUnixSocketEntity) {
    val SocketAttr = requiredTransient<ReceiveChannel<Socket<Blob>>>("socket")
    /**
     * Indexed as unique, so no two of these entities may share one remote path.
     */
    val RemotePathAttr = requiredValue("remotePath", String.serializer(), Indexing.UNIQUE)
    val ParentAttr = requiredRef<SshAgentForwardingEntity>("parent", RefFlags.CASCADE_DELETE_BY)
  }
}
