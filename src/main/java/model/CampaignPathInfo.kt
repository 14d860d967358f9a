package model

/**
 * A campaign's trigger path: its primary nodes, and the secondary wait time in milliseconds.
 */
class CampaignPathInfo(val paths: Set<PathNode>, val waitTime: Long)
