package cards.model

/**
 * What happened to a card on this device: shows here and in total, whether it was clicked, and
 * when it was first received and first seen (seconds, -1 when not yet).
 */
data class CampaignState(
    var localShowCount: Long,
    var isClicked: Boolean,
    var firstReceived: Long,
    var firstSeen: Long,
    var totalShowCount: Long
)
