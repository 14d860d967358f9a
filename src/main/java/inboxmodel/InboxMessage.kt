package inboxmodel

/**
 * A message in an instance's inbox: its stored id, its campaign, the action it opens and whether it
 * was clicked.
 */
data class InboxMessage(
    val id: Long,
    val campaignId: String,
    val action: String,
    var isClicked: Boolean
)
