package collection

/**
 * Whether analytics data collection is on, and the default the measurement client starts with.
 */
class CollectionConfig(val isDataCollectionEnabled: Boolean, val isDefaultDataCollectionEnabled: Boolean)
