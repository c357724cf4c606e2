// Stand-in for the host's entity store (com.jetbrains.rhizomedb): one in-memory store per process,
// holding only what the project calls.
package com.jetbrains.rhizomedb

import fleet.kernel.Durable
import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

enum class Indexing { UNIQUE }

enum class RefFlags { CASCADE_DELETE_BY }

class Attribute<E : Entity, V>(
  val name: String,
  internal val unique: Boolean = false,
  internal val cascadeDelete: Boolean = false,
  internal val default: () -> Any? = { error("attribute $name is not set") },
) {
  operator fun getValue(thisRef: Entity, property: KProperty<*>): V = thisRef[this]
}

interface Entity {
  val eid: EID

  operator fun <V> get(attr: Attribute<*, V>): V = synchronized(Db) {
    check(exists()) { "$this is deleted" }
    @Suppress("UNCHECKED_CAST")
    (Db.values.getValue(eid)[attr] ?: attr.default()) as V
  }
}

open class Mixin<E : Entity>(kClass: KClass<E>) {
  private fun <V> attr(name: String, unique: Boolean = false, cascade: Boolean = false, default: () -> Any? = { error("attribute $name is not set") }) =
    Attribute<E, V>(name, unique, cascade, default)

  fun <V> requiredValue(name: String, serializer: KSerializer<V>, indexing: Indexing? = null) = attr<V>(name, indexing == Indexing.UNIQUE)
  fun <V> requiredTransient(name: String, indexing: Indexing? = null) = attr<V>(name, indexing == Indexing.UNIQUE)
  fun <V : Any> optionalTransient(name: String) = attr<V?>(name) { null }
  fun <V : Entity> requiredRef(name: String, vararg flags: RefFlags) = attr<V>(name, cascade = RefFlags.CASCADE_DELETE_BY in flags)
  fun <V : Entity> optionalRef(name: String, vararg flags: RefFlags) = attr<V?>(name, cascade = RefFlags.CASCADE_DELETE_BY in flags) { null }
  fun <V : Entity> manyRef(name: String) = attr<List<V>>(name) { emptyList<V>() }
}

open class EntityType<E : Entity>(kClass: KClass<E>, internal val constructor: (EID) -> E, vararg mixins: Mixin<*>) : Mixin<E>(kClass) {
  internal val mixins = mixins.toList()
}

/** Every entity of this type or mixin, in the order they were created. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity> Mixin<E>.all(): List<E> = synchronized(Db) {
  Db.types.filter { (_, type) -> type == this || this in type.mixins }.map { (eid, type) -> type.constructor(eid) as E }
}

internal object Db {
  val types = LinkedHashMap<EID, EntityType<*>>()
  val values = HashMap<EID, HashMap<Attribute<*, *>, Any>>()
  val cascades = HashMap<EID, MutableSet<Entity>>()
  var nextEid = 1

  fun make(eid: EID): Entity = types.getValue(eid).constructor(eid)
}

fun Entity.exists(): Boolean = synchronized(Db) { eid in Db.types }

@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> entities(attr: Attribute<E, V>, value: V): List<E> = synchronized(Db) {
  Db.values.filter { (_, values) -> values[attr] == value }.keys.map { Db.make(it) as E }
}

fun <E : Entity, V> entity(attr: Attribute<E, V>, value: V): E? = entities(attr, value).firstOrNull()

fun entity(uid: UID): Entity? = entity(Durable.Id, uid)

fun <E : Entity, V> Attribute<E, V>.entityOnNonUniqueAttribute(value: V): E? = entity(this, value)

/** Writes to the store; the kernel hands one out inside `change { }` only. */
open class ChangeScope internal constructor() {
  fun <E : Entity> new(type: EntityType<E>, init: ChangeScope.(E) -> Unit = {}): E {
    val entity = type.constructor(Db.nextEid++)
    Db.types[entity.eid] = type
    Db.values[entity.eid] = HashMap()
    set(entity, Durable.Id, UID.random())
    init(entity)
    return entity
  }

  @JvmName("newOf")
  fun <E : Entity> EntityType<E>.new(init: ChangeScope.(E) -> Unit = {}): E = new(this, init)

  fun <V> set(entity: Entity, attr: Attribute<*, V>, value: V) {
    val values = Db.values[entity.eid] ?: error("$entity is deleted")
    check(!attr.unique || value == null || entities(attr, value).all { it.eid == entity.eid }) { "${attr.name} = $value is taken" }
    if (value == null) values.remove(attr) else values[attr] = value
  }

  @JvmName("setOf")
  operator fun <V> Entity.set(attr: Attribute<*, V>, value: V) = set(this, attr, value)

  fun <V : Entity> add(entity: Entity, attr: Attribute<*, List<V>>, value: V) = set(entity, attr, entity[attr] + value)

  fun delete(entity: Entity) {
    Db.types.remove(entity.eid) ?: return
    Db.values.remove(entity.eid)
    val referrers = Db.values.filter { (_, values) -> values.any { (attr, value) -> attr.cascadeDelete && value == entity } }.keys
    referrers.forEach { eid -> Db.types[eid]?.let { delete(it.constructor(eid)) } }
    Db.cascades.remove(entity.eid)?.forEach(::delete)
  }

  @JvmName("deleteOf")
  fun Entity.delete() = delete(this)

  fun <T> withDefaultPart(f: ChangeScope.() -> T): T = f()

  fun <T> withDefaultPart(part: Int, f: ChangeScope.() -> T): T = f()
}
