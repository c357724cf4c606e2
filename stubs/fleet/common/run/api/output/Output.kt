// Stand-in for the host's output holder type (fleet.common.run.api.output); only what the project calls.
package fleet.common.run.api.output

import com.jetbrains.rhizomedb.Entity

/** An entity whose output can be attached to. */
interface EntityWithOutput : Entity
