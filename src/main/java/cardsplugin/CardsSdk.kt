/*
 * Holds the one Logger that the cards plugin's code shares.
 */
package cardsplugin

import logging.Logger

/**
 * The cards plugin's logging.
 */
object CardsSdk {
    private val logger = Logger("MoEngage", 5)

    /** The cards plugin's logger; it writes every level. */
    fun logger() = logger
}
