// Stand-in for the host's utilities (fleet.util); only what the project calls.
package fleet.util

import java.util.UUID

data class UID(val id: String) {
  companion object {
    fun random() = UID(UUID.randomUUID().toString())
  }
}

fun String.capitalizeLocaleAgnostic() = replaceFirstChar { it.uppercaseChar() }
