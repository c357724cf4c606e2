// Stand-in for the host's kernel (fleet.kernel): writes under one lock, a revision per change, and
// entity-scoped work; only what the project calls.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.kernel.rete.WithMatchResult
import fleet.util.UID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CopyOnWriteArrayList

object Durable {
  val Id = Attribute<Entity, UID>("durable/id", unique = true)
  val storageKeyAttr = Attribute<Entity, String>("durable/storageKey")
}

class SharedChangeScope internal constructor() : ChangeScope()

/** Bumped after every change; reactive queries re-evaluate on it. */
internal val revision = MutableStateFlow(0L)

/** Run inside the lock right after each change, before anyone else can change the store. */
internal val afterChange = CopyOnWriteArrayList<() -> Unit>()

internal fun <T> commit(f: ChangeScope.() -> T): T = synchronized(Db) {
  try {
    ChangeScope().f()
  }
  finally {
    revision.value++
    afterChange.forEach { it() }
  }
}

/** A change made by a coroutine that is already cancelled is not applied. */
suspend fun <T> change(f: ChangeScope.() -> T): T {
  val context = currentCoroutineContext()
  return commit { context.ensureActive(); f() }
}

fun <T> ChangeScope.shared(f: SharedChangeScope.() -> T): T = SharedChangeScope().f()

fun Entity.sharedCascadeDelete(dependent: Entity) {
  Db.cascades.getOrPut(eid) { mutableSetOf() } += dependent
}

/** Runs [body], cancelling it as soon as [holds] turns false after a change. */
internal suspend fun <T> whileHolds(holds: () -> Boolean, body: suspend CoroutineScope.() -> T): WithMatchResult<T> = coroutineScope {
  val work = async { body() }
  val check = { if (!holds()) work.cancel() }
  afterChange += check
  synchronized(Db) { check() }
  try {
    WithMatchResult.Success(work.await())
  }
  catch (e: CancellationException) {
    if (!work.isCancelled || holds()) throw e
    WithMatchResult.Failure
  }
  finally {
    afterChange -= check
  }
}

suspend fun <T> withEntities(entity: Entity, body: suspend CoroutineScope.() -> T): T =
  when (val result = whileHolds(entity::exists, body)) {
    is WithMatchResult.Success -> result.value
    WithMatchResult.Failure -> throw CancellationException("$entity is deleted")
  }

suspend fun <T> tryWithEntities(entity: Entity, body: suspend CoroutineScope.() -> T): T? =
  (whileHolds(entity::exists, body) as? WithMatchResult.Success)?.value
