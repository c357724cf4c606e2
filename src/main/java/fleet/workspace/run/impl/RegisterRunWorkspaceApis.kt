/*
 * Registers the workspace-side implementations of the attach, SSH agent and run-anything APIs in
 * the given API registration, passing the plugin scope to the first two.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.AttachApi
import fleet.common.run.impl.ssh.SshAgentApi
import fleet.common.topology.ApiRegistration
import fleet.common.topology.register
import fleet.kernel.plugins.PluginScope
import fleet.protocol.run.RunAnythingApi
import fleet.workspace.run.api.WorkspaceRunAnythingService
import fleet.workspace.run.impl.ssh.SshAgentApiImpl

import kotlinx.coroutines.CoroutineScope

internal class RegisterRunWorkspaceApis(
  private val pluginScope: PluginScope,
) : (ApiRegistration, CoroutineScope) -> Unit {
  override fun invoke(topology: ApiRegistration, coroutineScope: CoroutineScope) {
    topology.register(AttachApi, AttachApiImpl(pluginScope))
    topology.register(SshAgentApi, SshAgentApiImpl(pluginScope))
    // The run-anything service is built without the plugin scope, unlike the other two
    // implementations.
    topology.register(RunAnythingApi, WorkspaceRunAnythingService())
  }
}
