package fleet.workspace.run.impl.terminal

import fleet.api.exec.Line
import fleet.api.exec.LineShellMarker
import fleet.api.exec.ShellMarker
import fleet.util.bifurcan.List

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

import kotlin.math.min

data class TerminalPwshLineTransformer(
  val isWaitForCommand: Boolean,
  /* When line was wrapped, there is no way to use hard-wrapped rules to bind markers to it */
  val isLastWrapped: Boolean,
  /* Markers are represented with a multi-line markers, where index is distance from the line with that markers */
  val markersQueue: List<PersistentList<LineShellMarker>>,
  /* Command lines contain prompt marker, which should be ignored */
  val columnShift: Int,
  val screenWidth: Int,
) {
  constructor() : this(isWaitForCommand = false, isLastWrapped = false, markersQueue = List(), columnShift = 0, screenWidth = 80)

  fun transform(line: Line): Pair<TerminalPwshLineTransformer, Line?> {
    val text = line.text()
    var state = this
    val (nextState, isMarker) = state.consumeMarkerLine(text)
    if (isMarker) return nextState to null
    state = nextState
    if (state.isWaitForCommand) {
      val (stateAfterCommand, isCommand) = state.consumeCommandToken(text)
      if (isCommand) return stateAfterCommand to null
      state = stateAfterCommand
    }
    return state.tryApplyMarkers(line, text)
  }

  private fun consumeMarkerLine(line: CharSequence): Pair<TerminalPwshLineTransformer, Boolean> = when {
    line.startsWith(PROMPT_MARKER) -> {
      // The prompt marker line resets the queue to a single PROMPT marker at column 0 and may also
      // carry the command token right after it.
      val newState = copy(isWaitForCommand = true, isLastWrapped = false, markersQueue = List.of(persistentListOf(LineShellMarker(0, ShellMarker.PROMPT))),
                          columnShift = PROMPT_MARKER.length)
        .consumeCommandToken(line.subSequence(PROMPT_MARKER.length, line.length))
      newState.first to true
    }

    line.startsWith(OUTPUT_MARKER) -> {
      // assume that command was finished on the same line missing the marker
      val newState = copy(isWaitForCommand = false, isLastWrapped = false, markersQueue = List.of(persistentListOf(LineShellMarker(0, ShellMarker.OUTPUT))),
                          columnShift = 0)
      newState to true
    }

    else -> this to false
  }

  private fun consumeCommandToken(line: CharSequence): Pair<TerminalPwshLineTransformer, Boolean> {
    val firstNonWhitespace = line.indexOfFirst { !it.isWhitespace() }
    return when {
      // An all-whitespace remainder keeps waiting and widens the column shift by its length, for
      // example 4 spaces add 4.
      firstNonWhitespace == -1 -> copy(columnShift = columnShift + line.length) to false
      !line[firstNonWhitespace].isDigit() -> copy(isWaitForCommand = false, isLastWrapped = false, columnShift = 0) to false
      else -> {
        // With a shift of 7 from the prompt marker and the digit at index 2, the column is 2 + 7 -
        // 7 = 2.
        val commandMarker = LineShellMarker(column = firstNonWhitespace + columnShift - PROMPT_MARKER.length, marker = ShellMarker.COMMAND)
        // Only one digit is read, so distances from 0 to 9 can be expressed; for a token "3", with
        // two queued entries, one empty entry is appended.
        val baseDistance = line[firstNonWhitespace] - '0'
        var newMarkers = markersQueue
        val emptyLines = baseDistance - markersQueue.size
        repeat(emptyLines) {
          newMarkers = newMarkers.add(persistentListOf())
        }
        // The command marker always goes onto the last queued entry, after padding has made the
        // queue as long as the distance.
        newMarkers = newMarkers.set(newMarkers.lastIndex, newMarkers.last().add(commandMarker))
        copy(isWaitForCommand = false, isLastWrapped = false, markersQueue = newMarkers, columnShift = 0) to true
      }
    }
  }

  private fun tryApplyMarkers(line: Line, lineString: CharSequence): Pair<TerminalPwshLineTransformer, Line> {
    val lineMarkers = markersQueue.firstOrNull().orEmpty()
    when {
      // no markers at all
      lineMarkers.isEmpty() ->
        return if (line.isWrapped()) this to line else copy(markersQueue = markersQueue.removeFirst()) to line
      // do not bind command markers to control ESC sequences
      !isLastWrapped && lineString.isBlank() && lineMarkers.all { marker -> marker.marker != ShellMarker.OUTPUT } ->
        return this to line
      line.isWrapped() -> {
        // in case of wrapped lines, the first line contains the column of the marker, while following ones contain marker types,
        // example:
        //   PS C:\Work\fleet2> wsl -e bash< ┐
        //   -c \x1b]133;C\x07'echo 1'       │ >─╮ ┐ ┐
        //   \x1b]133;D;0\x07                ┘   │ │ │ 0 - output
        //   1                                   │ │ 7 - command
        //   PS C:\Work\fleet2>                  ┘ 61
        val commandMarkersSize = lineMarkers.takeWhile { marker -> marker.column < lineString.length }.size
        val commandMarkers = lineMarkers.take(commandMarkersSize)
        // Markers past this wrapped fragment stay queued, shifted left by the fragment length:
        // column 61 over a 30-character line becomes 31.
        val otherMarkers = lineMarkers.drop(commandMarkersSize).map { marker -> marker.copy(column = marker.column - lineString.length) }
        // The queue head is replaced rather than removed, so the next wrapped fragment still sees
        // the rest of the markers.
        return copy(isWaitForCommand = false, isLastWrapped = true, markersQueue = markersQueue.set(0, otherMarkers.toPersistentList())) to applyMarkers(
          line, commandMarkers)
      }
      else -> {
        // Columns are clamped to the line length, so a marker never points past the end of the
        // text.
        val shiftedMarkers = lineMarkers.map { marker ->
          marker.copy(column = min(marker.column, lineString.length))
        }
        return copy(isWaitForCommand = false, isLastWrapped = false, markersQueue = markersQueue.removeFirst()) to applyMarkers(line, shiftedMarkers)
      }
    }
  }

  private fun applyMarkers(line: Line, markers: kotlin.collections.List<LineShellMarker>): Line {
    // A COMMAND marker in this one column is dropped; with width 80 and a 7-character marker that
    // is column 72.
    return line.copy(markers = markers.filterNot { marker -> marker.marker == ShellMarker.COMMAND && marker.column == screenWidth - PROMPT_MARKER.length - 1 })
  }

  companion object {
    const val PROMPT_MARKER = "\u00a0]133;A"
    const val OUTPUT_MARKER = "\u00a0]133;C"
  }
}
