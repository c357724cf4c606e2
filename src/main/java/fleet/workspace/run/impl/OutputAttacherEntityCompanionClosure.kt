package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.EID

internal object OutputAttacherEntityCompanionClosure : (EID) -> OutputAttacherEntity {
  override fun invoke(eid: EID): OutputAttacherEntity = OutputAttacherEntity(eid)
}
