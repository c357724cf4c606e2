/*
 * Keeps a bounded, time-ordered list of recently run configurations in the shared workspace
 * database, and ties each entry to a live run config through a link entity. addToRecentRunConfigs
 * refreshes or creates the entry for a config and then trims the oldest entries past the host's
 * size setting. Two workers, registered by the entry point, watch entries that have no link. They
 * relink each one to a config that matches its snapshot, or delete it when that config already has
 * a recent of its own. linkOrDeleteRecent is the shared step both workers call, and its guard lets
 * them race without linking one entry twice.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.all
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.api.Location
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.getDefaultNavigationKey
import fleet.common.run.api.projectDir
import fleet.common.run.impl.ConfigurationComposition
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.RecentRunConfigLinkEntity
import fleet.common.run.impl.RunConfigSnapshot
import fleet.common.run.impl.getRecentLink
import fleet.common.run.impl.recentConfigurationsSize
import fleet.common.settings.queryHostSettings
import fleet.common.util.getFileOrDirectory
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.lookup
import fleet.kernel.rete.map
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.rete.queryOf
import fleet.kernel.shared
import fleet.kernel.sharedCascadeDelete
import fleet.protocol.run.RunTask
import kotlinx.coroutines.flow.first

fun ContributionScope.recentRunConfigsEntryPoint() {
  worker(::watchRecentsWithoutConfig)
  worker(::watchSnapshotBasedConfigs)
}

/**
 * The host comes from the task's project directory when it has one, otherwise from its working
 * directory. The size setting is read before the change block, outside the database transaction.
 */
suspend fun addToRecentRunConfigs(runConfigEntity: RunConfigEntity, runTask: RunTask) {
  val address = runTask.projectDir()
  val hostId = address?.hostId ?: runTask.workingDir.hostId
  val maxSnapshots = queryHostSettings(hostId, recentConfigurationsSize)
  // The update and the trim run in one change. For example, with a size of 3 and 5 entries,
  // sorting by descending order keeps the three newest timestamps and deletes the two oldest.
  change {
    shared {
      updateOrCreateRecentRunConfig(runConfigEntity, runTask)
      // keep only the most recent snapshots
      RecentRunConfigEntity.all()
        .sortedByDescending { it.order }
        .drop(maxSnapshots)
        .forEach { it.delete() }
    }
  }

}

/**
 * A config that is already linked keeps its recent entity. Its order is reset to the current time
 * so it sorts first, and its snapshot is rebuilt from the old one. Otherwise a new durable entity
 * is stored under the workspace key and linked.
 */
private fun SharedChangeScope.updateOrCreateRecentRunConfig(runConfigEntity: RunConfigEntity, runTask: RunTask) {
  val existing = getRecentLink(runConfigEntity)
  if (existing != null) {
    existing.recent[RecentRunConfigEntity.orderAttr] = System.currentTimeMillis()
    existing.recent[RecentRunConfigEntity.snapshotAttr] = runConfigEntity.getSnapshot(runTask, existing.recent.snapshot)
  }
  else {
    val recent = RecentRunConfigEntity.new {
      it.set(RecentRunConfigEntity.snapshotAttr, runConfigEntity.getSnapshot(runTask))
      it.set(RecentRunConfigEntity.orderAttr, System.currentTimeMillis())
      it.set(Durable.storageKeyAttr, workspaceDbStorageKey)
    }
    link(recent, runConfigEntity)
  }
}

/**
 * The navigation key falls back from the config's own key to the previous snapshot's key and then
 * to the default. A Provided snapshot stores no location when it is Unknown.
 */
private fun RunConfigEntity.getSnapshot(runTask: RunTask, previous: RunConfigSnapshot? = null): RunConfigSnapshot {
  return when (this) {
    is DocumentBasedRunConfigEntity ->
      RunConfigSnapshot.DocumentBased(
        runTask,
        groupEntity.groupName
      )
    is ProvidedRunConfigEntity -> RunConfigSnapshot.Provided(
      runTask,
      sharedProjectRootEntity.id,
      navigationKey ?: previous?.navigationKey ?: this.getDefaultNavigationKey(),
      groupEntity?.id,
      location.takeIf { it != Location.Unknown }?.getFileOrDirectory(),
    )
    is RunTaskConfigEntity -> {
      val composition = (ConfigurationComposition.runConfigurationAttr.entityOnNonUniqueAttribute(this))
      // a config owned by a recent entry keeps its previous snapshot
      if (composition?.owner is RecentRunConfigEntity) requireNotNull(previous) else {
            RunConfigSnapshot.Other(runTask, sharedProjectRootEntity?.id,  navigationKey ?: previous?.navigationKey ?: this.getDefaultNavigationKey())
          }
    }
    else -> throw IllegalStateException("Unknown run config type ${this::class.simpleName}")
  }
}


/**
 * Each unlinked recent gets its own job. A document-based entry waits for a config in the group
 * with the same name whose title and type match the task. A task-based entry waits for any
 * Provided or RunTask config with the same navigation key. The first match is handled and the wait
 * ends.
 */
private suspend fun watchRecentsWithoutConfig() {
  RecentRunConfigEntity.each()
    .filter { RecentRunConfigLinkEntity.recentAttr.entityOnNonUniqueAttribute(it) == null }
    .launchOnEach { recent ->
      val snapshot = recent.snapshot
      when (snapshot) {
        is RunConfigSnapshot.DocumentBased -> {
          queryOf(snapshot.groupName)
            .lookup(DocumentBasedRunConfigGroupEntity.groupNameAttr)
            .lookup(DocumentBasedRunConfigEntity.groupEntityAttr)
            .filter { it.name == snapshot.runTask.title && it.type == snapshot.runTask.type }
            .matchesFlow()
            .first { match ->
              change { shared { linkOrDeleteRecent(recent, match.value) } }
              true
            }
        }
        is RunConfigSnapshot.TaskBased -> {
          query { (ProvidedRunConfigEntity.all() + RunTaskConfigEntity.all()).filter { it.navigationKey == snapshot.navigationKey } }
            .map { configs -> configs.firstOrNull() }
            .matchesFlow()
            .first { match ->
              val config = match.value ?: return@first false
              change { shared { linkOrDeleteRecent(recent, config) } }
              true
            }
        }
      }
    }
}

/**
 * This watcher only handles task-based entries, and it searches only the config type that the
 * snapshot names. Unlike the other watcher, collect handles every matching config, not just the
 * first.
 */
private suspend fun watchSnapshotBasedConfigs() {
  RecentRunConfigEntity.each()
    .filter { RecentRunConfigLinkEntity.recentAttr.entityOnNonUniqueAttribute(it) == null }
    .filter { it.snapshot is RunConfigSnapshot.TaskBased }
    .launchOnEach { recent ->
      val snapshot = recent.snapshot as RunConfigSnapshot.TaskBased
      when (snapshot) {
        is RunConfigSnapshot.Provided -> {
          ProvidedRunConfigEntity.each()
            .filter { it.navigationKey == snapshot.navigationKey }
            .collect { config -> change { shared { linkOrDeleteRecent(recent, config) } } }
        }
        is RunConfigSnapshot.Other -> {
          RunTaskConfigEntity.each()
            .filter { it.navigationKey == snapshot.navigationKey }
            .collect { config -> change { shared { linkOrDeleteRecent(recent, config) } } }
        }
      }
    }
}

private fun SharedChangeScope.linkOrDeleteRecent(recent: RecentRunConfigEntity, runConfigEntity: RunConfigEntity) {
  // both watchers react to the same unlinked recent; the one that comes second leaves it as it is
  if (RecentRunConfigLinkEntity.recentAttr.entityOnNonUniqueAttribute(recent) != null) return
  // When the config already has a recent of its own, this unlinked duplicate is deleted instead of
  // linked.
  getRecentLink(runConfigEntity)?.let {
    recent.delete()
  } ?: link(recent, runConfigEntity)
}

/**
 * The link entity is the only tie between a recent and its config.
 */
internal fun SharedChangeScope.link(recent: RecentRunConfigEntity, runConfigEntity: RunConfigEntity) {
  RecentRunConfigLinkEntity.new {
    it[RecentRunConfigLinkEntity.recentAttr] = recent
    it[RecentRunConfigLinkEntity.configAttr] = runConfigEntity
  }

  // document-based recents are removed together with their config
  if (recent.snapshot is RunConfigSnapshot.DocumentBased) {
    runConfigEntity.sharedCascadeDelete(recent)
  }
}
