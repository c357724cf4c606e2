package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EID

internal object EnvFilePreprocessorCompanionClosure : (EID) -> EnvFilePreprocessor {
  override fun invoke(eid: EID): EnvFilePreprocessor = EnvFilePreprocessor(eid)
}
