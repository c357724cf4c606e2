// Stand-in for the host's notifications (fleet.common.notifications): there is no UI to show them
// in, so a notification is its payload entity; only what the project calls.
package fleet.common.notifications

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.SharedChangeScope

fun SharedChangeScope.sharedNotification(payload: Entity): Entity = payload
