// Stand-in for the host's common utilities (fleet.common.util); only what the project calls.
package fleet.common.util

import fleet.api.Directory
import fleet.api.FileAddress
import fleet.api.Location

fun Location.getFileOrDirectory(): FileAddress? = (this as? Directory)?.fileAddress
