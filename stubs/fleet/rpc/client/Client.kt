// Stand-in for the host's RPC client (fleet.rpc.client): calls are local, so a durable block just
// runs; only what the project calls.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
