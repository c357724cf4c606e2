package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EID

internal object OutputPublisherEntityCompanionClosure : (EID) -> OutputPublisherEntity {
  override fun invoke(eid: EID): OutputPublisherEntity = OutputPublisherEntity(eid)
}
