package fleet.workspace.run.impl.terminal

import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.util.logging.KLogger
import fleet.workspace.run.api.AlacrittyOutputEntity

internal val logger = KLogger("fleet.workspace.run.impl.terminal")

/**
 * A property form of Process.pid(), used in the debug messages of these workers.
 */
internal val Process.pid: Long get() = pid()

/**
 * Reads the output of each started process until it exits.
 */
internal suspend fun startAlacrittyWorker() {
  AlacrittyOutputEntity.each().launchOnEach { alacritty ->
    AlacrittyWorker(alacritty)(this)
  }
}
