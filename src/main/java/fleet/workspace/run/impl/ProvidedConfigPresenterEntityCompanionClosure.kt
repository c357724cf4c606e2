package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EID

internal object ProvidedConfigPresenterEntityCompanionClosure : (EID) -> ProvidedConfigPresenterEntity {
  override fun invoke(eid: EID): ProvidedConfigPresenterEntity = ProvidedConfigPresenterEntity(eid)
}
