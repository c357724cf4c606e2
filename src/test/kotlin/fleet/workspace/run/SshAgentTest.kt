/*
 * Checks SSH agent forwarding: forward() makes a forwarding entity and asks SshAgentApi to listen
 * at a Unix socket path, which yields a channel with one Socket per client connection. The tests
 * connect with plain Java socket channels, check the bytes each way, and then check that deleting
 * the entity closes the listener.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.all
import fleet.common.run.impl.ssh.SshAgentApi
import fleet.common.run.impl.ssh.SshAgentForwardingEntity
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.rpc.core.Blob
import fleet.workspace.run.impl.ssh.RemoteUnixSocketEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files

class SshAgentTest {
  /**
   * JUnit makes a new instance for each test by default, so each test gets its own temporary
   * directory and socket path.
   */
  private val path = Files.createTempDirectory("ssh").resolve("agent.sock")

  private suspend fun forward() = change { new(SshAgentForwardingEntity) }.let { it to api(SshAgentApi).forward(it[Durable.Id], path.toString()) }

  @Test
  fun `each connection is a socket with bytes both ways`() = runBlocking {
    val (forwarding, sockets) = forward()
    assertEquals(path.toString(), RemoteUnixSocketEntity.all().single { it.parent == forwarding }.remotePath)
    repeat(2) { client ->
      SocketChannel.open(UnixDomainSocketAddress.of(path)).use { channel ->
        channel.write(ByteBuffer.wrap("ping$client".toByteArray()))
        val socket = withTimeout(20_000) { sockets.receive() }
        assertEquals("ping$client", socket.incoming.receive().bytes.decodeToString())
        socket.outgoing.send(Blob("pong$client".toByteArray()))
        val buffer = ByteBuffer.allocate(16)
        channel.read(buffer)
        assertEquals("pong$client", String(buffer.array(), 0, buffer.position()))
      }
    }
  }

  @Test
  fun `deleting the forwarding removes its socket`() = runBlocking {
    val (forwarding, _) = forward()
    change { delete(forwarding) }
    assertTrue(RemoteUnixSocketEntity.all().none { it.parent == forwarding })
    // The socket file goes away after the change, so the test polls every 10 ms for up to 20
    // seconds before expecting connections to fail.
    withTimeout(20_000) { while (Files.exists(path)) delay(10) }
    assertThrows<IOException> { SocketChannel.open(UnixDomainSocketAddress.of(path)) }
    Unit
  }
}
