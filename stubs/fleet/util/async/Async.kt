// Stand-in for the host's coroutine helpers (fleet.util.async); only what the project calls.
package fleet.util.async

import kotlinx.coroutines.CancellationException

/** Catches any failure of [f] but cancellation. */
suspend fun <T> catching(f: suspend () -> T): Result<T> =
  try {
    Result.success(f())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
