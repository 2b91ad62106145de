/*
 * Holds one process-wide mutable switch that starts false and any code can set.
 */
package com.rentafen.icommunity.config2

object VersionCheckFlag {

    var enabled: Boolean = false
}
