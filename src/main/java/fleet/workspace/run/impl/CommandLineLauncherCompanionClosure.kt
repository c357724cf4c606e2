package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EID

internal object CommandLineLauncherCompanionClosure : (EID) -> CommandLineLauncher {
  override fun invoke(eid: EID): CommandLineLauncher = CommandLineLauncher(eid)
}
