/*
 * Database change that replaces the presentation attribute of one provided run config with the
 * given presentation, without first checking that the config exists.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigPresentation

internal class SetProvidedRunConfigPresentation(
  private val providedRunConfig: ProvidedRunConfigEntity,
  private val presentation: RunConfigPresentation,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.set(providedRunConfig, ProvidedRunConfigEntity.presentationAttr, presentation)
  }
}
