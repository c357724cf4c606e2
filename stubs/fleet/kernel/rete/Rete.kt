// Stand-in for the host's reactive queries (fleet.kernel.rete): every query is evaluated again on
// each revision of the store, with no incremental engine; only what the project calls.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.all
import com.jetbrains.rhizomedb.entities
import fleet.kernel.afterChange
import fleet.kernel.revision
import fleet.kernel.whileHolds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The current matches of a query; an evaluation that reads a deleted entity has none. */
class Query<out T>(private val eval: () -> List<T>) {
  fun matches(): List<T> = synchronized(Db) { runCatching(eval).getOrDefault(emptyList()) }
}

class Match<out T>(val value: T, internal val holds: () -> Boolean)

sealed interface WithMatchResult<out T> {
  class Success<T>(val value: T) : WithMatchResult<T>
  object Failure : WithMatchResult<Nothing>
}

fun <T> query(f: () -> T): Query<T> = Query { listOf(f()) }

fun <T> queryOf(vararg values: T): Query<T> = Query { values.toList() }

fun <E : Entity> Mixin<E>.each(): Query<E> = Query { all() }

fun <T> Query<T>.filter(predicate: (T) -> Boolean): Query<T> = Query { matches().filter(predicate) }

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { matches().map(f) }

fun <E : Entity, V> Query<V>.lookup(attr: Attribute<E, V>): Query<E> = Query { matches().flatMap { entities(attr, it) } }

/** Each value as it starts to match; a match holds while the query still gives its value. */
fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = flow {
  var seen = emptySet<T>()
  revision.collect {
    val now = matches().toSet()
    (now - seen).forEach { value -> emit(Match(value) { value in matches() }) }
    seen = now
  }
}

fun <T> Query<T>.asValuesFlow(): Flow<T> = matchesFlow().map { it.value }

suspend fun <T> Query<T>.first(): T = asValuesFlow().first()

suspend fun <T> Query<T>.collect(f: suspend (T) -> Unit) = matchesFlow().collect { f(it.value) }

/** Runs [f] for each match, cancelling it in the change that ends the match; one failing does not stop the others. */
suspend fun <T> Query<T>.launchOnEach(f: suspend CoroutineScope.(T) -> Unit): Unit = supervisorScope {
  val jobs = HashMap<T, Job>()
  val prune: () -> Unit = {
    val now = matches().toSet()
    synchronized(jobs) { jobs.entries.removeAll { (value, job) -> (value !in now).also { if (it) job.cancel() } } }
  }
  afterChange += prune
  try {
    // Ended matches are pruned after each change; each revision launches the new ones.
    revision.collect {
      matches().forEach { value -> synchronized(jobs) { jobs.getOrPut(value) { launch { f(value) } } } }
    }
  }
  finally {
    afterChange -= prune
  }
}

suspend fun <T : Any, R> withMatch(match: Match<T?>, body: suspend CoroutineScope.(T) -> R): WithMatchResult<R> {
  val value = match.value ?: return WithMatchResult.Failure
  return whileHolds(match.holds) { body(value) }
}
