package inapp.delivery

/**
 * The activity a campaign was picked on: its class name and its hash (-1 when not tied to one).
 */
data class ActivityState(val activityName: String?, val activityHash: Int)
