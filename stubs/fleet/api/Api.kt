// Stand-in for the host's file, download and archive services (fleet.api), over java.nio, java.net
// and java.util.zip on this machine; only what the project calls.
package fleet.api

import fleet.common.topology.Filesystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

data class ProtocolPath(val path: String) {
  private val nio: Path get() = Path.of(path)
  fun parent(): ProtocolPath? = nio.parent?.let { ProtocolPath(it.toString()) }
  fun child(name: String) = resolveChild(name)
  fun resolveChild(relativePath: String) = ProtocolPath(nio.resolve(relativePath).toString())
  fun dropExt() = ProtocolPath(path.substringBeforeLast('.'))
  override fun toString() = path
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

data class ProjectRootId(val id: String)

sealed interface Location {
  object Unknown : Location
}

data class Directory(val fileAddress: FileAddress) : Location

class Socket<T>(val incoming: ReceiveChannel<T>, val outgoing: SendChannel<T>)

fun isWindows(os: String) = os.startsWith("Windows")

private fun ProtocolPath.file() = Path.of(path)

class FsApi : Filesystem {
  suspend fun readFile(path: ProtocolPath): Result<ByteArray> = io { runCatching { Files.readAllBytes(path.file()) } }
  suspend fun createFile(path: ProtocolPath, content: ByteArray): Result<Unit> = io { runCatching { Files.write(path.file(), content); Unit } }
  suspend fun delete(path: ProtocolPath, deleteRecursively: Boolean) = io {
    if (deleteRecursively) path.file().toFile().deleteRecursively() else Files.deleteIfExists(path.file())
  }
  suspend fun setExecutable(path: ProtocolPath, executable: Boolean) = io { path.file().toFile().setExecutable(executable) }
}

private suspend fun <T> io(f: () -> T): T = withContext(Dispatchers.IO) { f() }

suspend fun FsApi.exists(path: ProtocolPath): Boolean = io { Files.exists(path.file()) }

suspend fun FsApi.readFileAndUnwrap(path: ProtocolPath): ByteArray = readFile(path).getOrThrow()

suspend fun FsApi.createFileThrowing(path: ProtocolPath, content: ByteArray) = createFile(path, content).getOrThrow()

sealed interface Checksum {
  object NotValidated : Checksum
}

class DownloadProgress(val path: ProtocolPath, val fraction: Float?)

/** Downloads into [folder] under the URI's file name. */
class DownloadApi(private val folder: Path) {
  fun download(uri: String, checksum: Checksum): Flow<DownloadProgress> = flow {
    val target = folder.resolve(Path.of(URI(uri).path).fileName.toString())
    val path = ProtocolPath(target.toString())
    emit(DownloadProgress(path, 0f))
    Files.createDirectories(folder)
    URI(uri).toURL().openStream().use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
    emit(DownloadProgress(path, 1f))
  }.flowOn(Dispatchers.IO)
}

enum class ExtractionMode { CleanTargetDirectoryIfExists }

class ArchiveApi {
  /** Unpacks a zip archive, giving the share of entries done. */
  fun extract(archive: ProtocolPath, target: ProtocolPath, mode: ExtractionMode): Flow<Float> = flow {
    val root = target.file()
    if (mode == ExtractionMode.CleanTargetDirectoryIfExists) root.toFile().deleteRecursively()
    ZipFile(archive.file().toFile()).use { zip ->
      zip.entries().toList().forEachIndexed { index, entry ->
        val file = root.resolve(entry.name)
        if (entry.isDirectory) Files.createDirectories(file)
        else Files.createDirectories(file.parent).also { zip.getInputStream(entry).use { Files.copy(it, file) } }
        emit((index + 1f) / zip.size())
      }
    }
  }.flowOn(Dispatchers.IO)
}
