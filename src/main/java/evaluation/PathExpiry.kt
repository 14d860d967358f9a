package evaluation

/**
 * How long a campaign's secondary path stays open, in milliseconds.
 */
class PathExpiry(val campaignId: String, val pathId: String, val expiryMillis: Long)
