/*
 * Downloads a dependency from the task's URI without checksum validation, optionally unpacks it
 * beside the archive, marks listed files executable on non-Windows hosts, and then writes the
 * task's version into a sibling "dependency.version" file. DownloadProgressCollector fills the
 * shared path delegate and inited flag, which the later steps read. A null progress value is sent
 * only after every step has finished.
 */
package fleet.workspace.run.api.download

import fleet.api.ArchiveApi
import fleet.api.Checksum
import fleet.api.ExtractionMode
import fleet.api.FsApi
import fleet.api.ProtocolPath
import fleet.api.createFileThrowing
import fleet.api.exists
import fleet.api.isWindows
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.protocol.run.DownloadRunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.download.DownloadLauncher.Companion.toBlob
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

internal class UpdateDependency(
  private val host: Host,
  private val downloadRunTask: DownloadRunTask,
  private val progressChannel: SendChannel<Float?>,
  private val messageChannel: SendChannel<Blob>,
  private val fs: Filesystem,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // Smart-casts the filesystem so its FsApi members can be called below; a Filesystem that is
    // not an FsApi fails here with ClassCastException.
    fs as FsApi

    // set by the download collector once the target file is known
    val pathDelegate = Delegates.notNull<ProtocolPath>()
    // Reading path before the collector assigns it throws IllegalStateException, so every use
    // comes after the download has been collected.
    var path: ProtocolPath by pathDelegate

    val inited = AtomicReference<Boolean?>(false)

    host.download.download(downloadRunTask.uri, Checksum.NotValidated).collect(DownloadProgressCollector(
      progressChannel,
      pathDelegate,
      inited,
      messageChannel)
    )

    progressChannel.trySend(-1f)

    // A newline is written unless the collector set the flag to true.
    if (inited.get() != true) {
      messageChannel.trySend("\n".toBlob())
    }

    // The version file sits beside the downloaded file, so the download must have a parent
    // directory.
    val parent = requireNotNull(path.parent()) { "No parent for $path" }
    val versionPath = parent.child("dependency.version")

    var actualPath: ProtocolPath = path

    if (downloadRunTask.unzip) {
      messageChannel.send("Unpacking...\n".toBlob())
      val unzipService: ArchiveApi = host.archive
      val pathWithoutExt = path.dropExt()
      // delete sink file before extracting
      if (fs.exists(pathWithoutExt)) {
        fs.delete(pathWithoutExt, deleteRecursively = true)
      }
      unzipService.extract(path, pathWithoutExt, ExtractionMode.CleanTargetDirectoryIfExists).collect(UnpackProgressCollector(progressChannel))
      progressChannel.trySend(-1f)
      actualPath = pathWithoutExt
      // The archive is removed only after extraction succeeds, and the executable paths are then
      // resolved inside the extracted directory.
      fs.delete(path, deleteRecursively = false)
    }

    if (!isWindows(host.os)) {
      downloadRunTask.executablePaths.forEach {relativePath ->
        //make executable
        val executablePath = actualPath.resolveChild(relativePath)
        fs.setExecutable(executablePath, true)
      }
    }

    // Because this is written last, the version file appears only when downloading, unpacking and
    // setting permissions all completed without throwing.
    fs.createFileThrowing(versionPath, downloadRunTask.version.encodeToByteArray()) // create version file, finished
    progressChannel.send(null)
  }
}
