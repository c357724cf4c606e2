// Stand-in for the host's terminal line types (fleet.api.exec); only what the project calls.
package fleet.api.exec

enum class ShellMarker { PROMPT, COMMAND, OUTPUT }

data class LineShellMarker(val column: Int, val marker: ShellMarker)

data class Line(private val chars: String, private val wrapped: Boolean = false, val markers: List<LineShellMarker> = emptyList()) {
  fun text(): CharSequence = chars
  fun isWrapped() = wrapped
}
