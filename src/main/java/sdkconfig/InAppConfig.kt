package sdkconfig

/**
 * The in-app settings: the activities no in-app shows on (class names), and whether delivery stats
 * are recorded and sent.
 */
class InAppConfig(var blockedActivities: Set<String> = emptySet(), var isStatsLoggingEnabled: Boolean = true)
