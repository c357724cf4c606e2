/*
 * Checks the list of recently run configurations. Each test makes configs in a change, runs them
 * through the request helpers of TestWorkspace.kt, and reads back the recent entity linked to each
 * config through getRecentLink. The config helpers build the three config kinds on the workspace's
 * single shared project root. All tests share one workspace and store, so each test uses its own
 * config keys, and the trim test removes its host setting again in finally.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.all
import com.jetbrains.rhizomedb.exists
import fleet.api.Directory
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.RunConfigSnapshot
import fleet.common.run.impl.getRecentLink
import fleet.common.run.impl.recentConfigurationsSize
import fleet.kernel.change
import fleet.kernel.shared
import fleet.protocol.run.TaskType
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecentRunConfigsTest {
  /**
   * Reading Workspace first starts the workspace and loads the plugin; single() then fails unless
   * that workspace has exactly one shared project root.
   */
  private val root = Workspace.let { SharedProjectRootEntity.all().single() }
  private val type = TaskType("commandLine")

  /**
   * Name and navigation key are both set to key, and init runs after these common attributes so
   * each kind can add its own within the same change.
   */
  private fun <E : RunConfigEntity> ChangeScope.config(kind: com.jetbrains.rhizomedb.EntityType<E>, key: String, init: ChangeScope.(E) -> Unit = {}) = new(kind) {
    it[RunConfigEntity.nameAttr] = key
    it[RunConfigEntity.typeAttr] = type
    it[RunConfigEntity.navigationKeyAttr] = key
    init(it)
  }

  private fun ChangeScope.taskConfig(key: String) = config(RunTaskConfigEntity, key) { it[RunTaskConfigEntity.sharedProjectRootEntityAttr] = root }

  private fun ChangeScope.providedConfig(key: String) = config(ProvidedRunConfigEntity, key) {
    it[ProvidedRunConfigEntity.sharedProjectRootEntityAttr] = root
    it[ProvidedRunConfigEntity.locationAttr] = Directory(root.fileAddress)
    it[ProvidedRunConfigEntity.ownerAttr] = root
  }

  private fun ChangeScope.documentConfig(group: String, name: String) = config(DocumentBasedRunConfigEntity, name) { config ->
    config[DocumentBasedRunConfigEntity.groupEntityAttr] = new(DocumentBasedRunConfigGroupEntity) { it[DocumentBasedRunConfigGroupEntity.groupNameAttr] = group }
  }

  /**
   * Blocks the test thread until the change is done and returns what f returns, so entities made
   * inside can be used afterwards.
   */
  private fun <T> inChange(f: ChangeScope.() -> T) = runBlocking { change(f) }

  /**
   * Returns only once the request has a run node, so a recent can be looked for right after;
   * .also(::run) drops that node.
   */
  private fun run(config: RunConfigEntity, addToRecent: Boolean? = true) = nodeOf(commandTask("true")) {
    it[RunTaskRequestEntity.runConfigEntityAttr] = config
    it[RunTaskRequestEntity.addToRecentAttr] = addToRecent
  }

  private fun recentOf(config: RunConfigEntity) = getRecentLink(config)?.recent

  @Test
  fun `running with addToRecent adds one recent and updates it on a rerun`() {
    val config = inChange { taskConfig("recent-add") }
    run(config)
    val recent = recentOf(config)!!
    // recent is an entity, so reading order again after the rerun sees the new value, while this
    // local keeps the old one.
    val order = recent.order
    run(config)
    assertEquals(recent, recentOf(config))
    assertTrue(recent.order > order)
    assertTrue(recent.snapshot is RunConfigSnapshot.Other)
    assertTrue(recentOf(inChange { providedConfig("recent-provided") }.also(::run))!!.snapshot is RunConfigSnapshot.Provided)
    assertTrue(recentOf(inChange { documentConfig("kinds", "recent-document") }.also(::run))!!.snapshot is RunConfigSnapshot.DocumentBased)
    val unlisted = inChange { taskConfig("recent-none") }
    run(unlisted, addToRecent = null)
    run(unlisted, addToRecent = false)
    assertNull(recentOf(unlisted))
  }

  @Test
  fun `recents are trimmed to the host setting, newest kept`() {
    Workspace.host.settings[recentConfigurationsSize.name] = 2
    try {
      val configs = (1..3).map { inChange { taskConfig("trim-$it") }.also(::run) }
      assertNull(recentOf(configs[0]))
      // Compared with every recent in the store, so trimming must also drop recents left by other
      // tests; the expected order is trim-2, then trim-3.
      assertEquals(configs.drop(1).map(::recentOf), RecentRunConfigEntity.all())
    }
    finally {
      Workspace.host.settings.remove(recentConfigurationsSize.name)
    }
  }

  @Test
  fun `a recent whose config is gone is linked to the config that comes back`() {
    val config = inChange { taskConfig("relink") }.also(::run)
    val recent = recentOf(config)!!
    // Deleting a task config keeps its recent, which a later config with the same key takes over.
    inChange { delete(config) }
    val again = inChange { taskConfig("relink") }
    assertEquals(recent, await { recentOf(again) })

    val provided = inChange { providedConfig("relink-provided") }.also(::run)
    val providedRecent = recentOf(provided)!!
    inChange { delete(provided) }
    // Both configs share the key, but the recent's snapshot is Provided, so only the provided
    // config may take it.
    val (task, providedAgain) = inChange { taskConfig("relink-provided") to providedConfig("relink-provided") }
    assertEquals(providedRecent, await { recentOf(providedAgain) })
    assertNull(recentOf(task))

    val document = commandTask("true")
    val documentRecent = inChange {
      shared { RecentRunConfigEntity.new { it[RecentRunConfigEntity.snapshotAttr] = RunConfigSnapshot.DocumentBased(document, "docs"); it[RecentRunConfigEntity.orderAttr] = 0L } }
    }
    val documentConfig = inChange { documentConfig("docs", document.title) }
    assertEquals(documentRecent, await { recentOf(documentConfig) })
    inChange { delete(documentConfig) }
    // Unlike the task config above, deleting a document config deletes its recent too.
    assertFalse(documentRecent.exists())
  }

  @Test
  fun `a recent for a config that has one already is deleted`() {
    val config = inChange { taskConfig("duplicate") }.also(::run)
    val kept = recentOf(config)!!
    val duplicate = inChange { shared { RecentRunConfigEntity.new { it[RecentRunConfigEntity.snapshotAttr] = kept.snapshot; it[RecentRunConfigEntity.orderAttr] = 0L } } }
    // await stops only on a non-null value, so this gives null while the duplicate exists and true
    // once it is gone.
    await { true.takeUnless { duplicate.exists() } }
    assertEquals(kept, recentOf(config))
  }
}
