// Stand-in for the host's logger (fleet.util.logging), over java.util.logging; only what the
// project calls.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(name: String) {
  private val logger = Logger.getLogger(name)
  val isDebugEnabled get() = logger.isLoggable(Level.FINE)
  fun debug(message: String) = logger.fine(message)
  fun debug(message: () -> Any?) = logger.fine { message().toString() }
  fun warn(error: Throwable?, message: () -> Any?) = logger.log(Level.WARNING, error) { message().toString() }
}
