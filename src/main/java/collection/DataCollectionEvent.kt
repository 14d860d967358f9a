package collection

/**
 * Published when data collection is switched on or off.
 */
class DataCollectionEvent(@JvmField val enabled: Boolean)
