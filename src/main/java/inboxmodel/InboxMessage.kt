package inboxmodel

/**
 * A message in an instance's inbox: its stored id, its campaign, the action it opens, whether it
 * was clicked, and the push payload (JSON) it came in.
 */
data class InboxMessage(
    val id: Long,
    val campaignId: String,
    val action: String,
    var isClicked: Boolean,
    val payload: String
)
