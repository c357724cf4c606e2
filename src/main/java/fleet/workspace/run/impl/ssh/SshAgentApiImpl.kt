/*
 * Forwards an agent socket. forward binds a Unix domain server socket at remotePath, records it as
 * an entity under the forwarding entity, and returns a channel that receives one Socket per
 * accepted connection. An accept loop on the IO dispatcher runs while that entity exists; when the
 * loop ends, the server is closed, the socket file removed and the channel closed. Each connection
 * gets a reader that copies bytes into incoming and a writer that drains outgoing.
 */
package fleet.workspace.run.impl.ssh

import com.jetbrains.rhizomedb.entity
import fleet.api.Socket
import fleet.common.run.impl.ssh.SshAgentApi
import fleet.common.run.impl.ssh.SshAgentForwardingEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.util.async.catching
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

/**
 * Listens on a Unix socket at the remote path while the forwarding entity exists; each connection is
 * handed on as a socket whose bytes flow both ways.
 */
internal class SshAgentApiImpl(private val pluginScope: PluginScope) : SshAgentApi {
  override suspend fun forward(forwarding: UID, remotePath: String): ReceiveChannel<Socket<Blob>> {
    val parent = entity(forwarding) as SshAgentForwardingEntity
    // Binding fails if a file already exists at remotePath; this happens before any entity is
    // created.
    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(remotePath))
    val sockets = Channel<Socket<Blob>>(Channel.UNLIMITED)
    val socketEntity = change {
      new(RemoteUnixSocketEntity) {
        it[RemoteUnixSocketEntity.SocketAttr] = sockets
        it[RemoteUnixSocketEntity.RemotePathAttr] = remotePath
        it[RemoteUnixSocketEntity.ParentAttr] = parent
      }
    }
    // Runs in the plugin's scope, so the loop outlives this call and ends only with the entity or
    // the plugin.
    pluginScope.launch(Dispatchers.IO) {
      try {
        // Deleting the entity interrupts the accept, which closes the server.
        catching {
          withEntities(socketEntity) {
            while (true) {
              val connection = runInterruptible { server.accept() }
              sockets.send(connect(connection))
            }
          }
        }
      }
      finally {
        server.close()
        // Removes the socket file so a later forward can bind the same path.
        Files.deleteIfExists(Path.of(remotePath))
        sockets.close()
      }
    }
    return sockets
  }

  private fun connect(connection: SocketChannel): Socket<Blob> {
    val incoming = Channel<Blob>(Channel.UNLIMITED)
    val outgoing = Channel<Blob>(Channel.UNLIMITED)
    val reader = pluginScope.launch(Dispatchers.IO) {
      val buffer = ByteBuffer.allocate(8192)
      // read returns -1 at end of stream, which ends the loop and closes incoming. clear readies
      // the buffer for up to 8192 bytes each time.
      while (runInterruptible { connection.read(buffer.clear()) } >= 0) {
        // flip limits the buffer to the bytes just read, and they are copied out so the buffer can
        // be reused.
        incoming.send(Blob(buffer.flip().let { ByteArray(it.remaining()).also(it::get) }))
      }
      incoming.close()
    }
    pluginScope.launch(Dispatchers.IO) {
      for (blob in outgoing) runInterruptible { connection.write(ByteBuffer.wrap(blob.bytes)) }
      // Once outgoing is closed, the reader is cancelled, which interrupts a blocked read, and
      // then the connection is closed.
      reader.cancel()
      connection.close()
    }
    return Socket(incoming, outgoing)
  }
}
