// Stand-in for the host's plugin loader (fleet.kernel.plugins): a loaded plugin gets a coroutine
// scope of its own; only what the project, and the host's part of the start, call.
package fleet.kernel.plugins

import fleet.common.topology.ApiRegistration
import fleet.common.topology.Endpoint
import fleet.common.topology.ServiceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class PluginScope internal constructor(scope: CoroutineScope) : CoroutineScope by scope

interface Plugin {
  suspend fun ContributionScope.load()
}

class ContributionScope internal constructor(val pluginScope: PluginScope, private val name: String) {
  /** Registers the plugin's APIs on the workspace topology. */
  fun registerApis(f: (ApiRegistration, CoroutineScope) -> Unit) =
    f(ApiRegistration(ServiceProvider(Endpoint(name), name)), pluginScope)
}

fun ContributionScope.worker(f: suspend () -> Unit) {
  pluginScope.launch { f() }
}

private val loaded = ConcurrentHashMap<Plugin, PluginScope>()

/** The host's part: loads [plugin] in a child scope of [scope]. */
suspend fun loadPlugin(plugin: Plugin, scope: CoroutineScope): PluginScope {
  val pluginScope = PluginScope(CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job)))
  loaded[plugin] = pluginScope
  with(plugin) { ContributionScope(pluginScope, plugin::class.simpleName!!).load() }
  return pluginScope
}

fun findPluginScope(plugin: Plugin): PluginScope = loaded[plugin] ?: error("$plugin is not loaded")
