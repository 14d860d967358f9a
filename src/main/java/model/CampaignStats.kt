/*
 * Each reason key maps to a list that recorded times are appended to.
 */
package model

/**
 * A campaign's delivery failures: the times recorded for each reason, in order.
 */
class CampaignStats {
    val reasons: MutableMap<String, MutableList<String>> = mutableMapOf()
}
