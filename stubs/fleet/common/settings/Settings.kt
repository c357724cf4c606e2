// Stand-in for the host's settings (fleet.common.settings): each host keeps its own values; only
// what the project calls.
package fleet.common.settings

import fleet.common.topology.Host
import fleet.kernel.rete.first

class HostSettingKey<T>(val name: String, val default: T)

@Suppress("UNCHECKED_CAST")
suspend fun <T> queryHostSettings(hostId: String, key: HostSettingKey<T>): T =
  Host.query(hostId).first().settings[key.name] as T? ?: key.default
