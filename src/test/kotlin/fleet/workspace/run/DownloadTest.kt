/*
 * Tests the download launcher end to end against files in a temporary folder, given to the task as
 * file URIs. Each test runs a download task, waits for its node to stop, and checks the output
 * text and what lands in the .downloads folder of the workspace root. That includes the
 * dependency.version file, which holds the task's version.
 */
package fleet.workspace.run

import fleet.common.run.api.RunNodeStatus
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DownloadTest {
  private val downloads = Workspace.root.resolve(".downloads")
  private val served = Files.createTempDirectory("served")

  /** Runs a download task to its end and gives its output. */
  private fun download(uri: String, version: String, unzip: Boolean, vararg executablePaths: String): String {
    val task = DownloadRunTask(uri, version, unzip, executablePaths.toList())
    val node = nodeOf(RunTask(TaskType("download"), "download", Json.encodeToJsonElement(DownloadRunTask.serializer(), task), Workspace.dir))
    // Also waits for the node to reach STOPPED before returning the output text.
    return output(node).also { await<Any> { node.takeIf { it.status == RunNodeStatus.STOPPED } } }
  }

  @Test
  fun `an archive is downloaded and unpacked`() {
    val zip = served.resolve("tool.zip")
    // The archive holds one entry, bin/tool, which the task lists as an executable path.
    ZipOutputStream(Files.newOutputStream(zip)).use { it.putNextEntry(ZipEntry("bin/tool")); it.write("#!/bin/sh\n".toByteArray()) }
    assertTrue("Unpacking...\n" in download(zip.toUri().toString(), "1.0", true, "bin/tool"))
    assertTrue(Files.isExecutable(downloads.resolve("tool/bin/tool")))
    // After unpacking, the archive itself is not left in the download folder.
    assertFalse(Files.exists(downloads.resolve("tool.zip")))
    assertEquals("1.0", Files.readString(downloads.resolve("dependency.version")))
  }

  @Test
  fun `a plain file is downloaded as it is`() {
    download(Files.writeString(served.resolve("plain.txt"), "plain").toUri().toString(), "2.0", false)
    assertEquals("plain", Files.readString(downloads.resolve("plain.txt")))
    assertEquals("2.0", Files.readString(downloads.resolve("dependency.version")))
  }

  @Test
  fun `a download that fails stops its node with the failure`() {
    // The served file is never created, so the download fails and its message reaches the output.
    assertTrue("Failed to download" in download(served.resolve("missing.zip").toUri().toString(), "3.0", true))
  }
}
