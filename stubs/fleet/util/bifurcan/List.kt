// Stand-in for the host's persistent list (fleet.util.bifurcan), over kotlinx PersistentList; only
// what the project calls.
package fleet.util.bifurcan

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

class List<T>(private val items: PersistentList<T> = persistentListOf()) : kotlin.collections.List<T> by items {
  fun add(item: T) = List(items.add(item))
  fun set(index: Int, item: T) = List(items.set(index, item))
  /** An empty list stays empty. */
  fun removeFirst() = if (isEmpty()) this else List(items.removeAt(0))

  companion object {
    fun <T> of(item: T) = List(persistentListOf(item))
  }
}
