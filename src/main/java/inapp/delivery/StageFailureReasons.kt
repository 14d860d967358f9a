/*
 * Maps the status codes of each delivery stage to the reason strings recorded in stats. The same
 * code gives a different reason in each stage, for example ORIENTATION_NOT_SUPPORTED gives
 * "IMP_ORIENTATION_NOT_SUPPORTED" or "PRT_ORIENTATION_NOT_SUPPORTED". A code not listed for a
 * stage has no entry there, so a lookup for it returns null.
 */
package inapp.delivery

import enums.StatusCode

/**
 * The stats reason recorded for each status code, by the delivery stage it failed in.
 */
object StageFailureReasons {
    /** Failures before any campaign is checked: there is no screen to show on. */
    fun evaluationFailureReasons(): Map<StatusCode, String> = reasons("EVL_", StatusCode.INVALID_SCREEN)

    /** Failures when the chosen campaign's view is shown. */
    fun impressionFailureReasons(): Map<StatusCode, String> = reasons(
        "IMP_",
        StatusCode.MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED,
        StatusCode.NUDGE_POSITION_UNAVAILABLE,
        StatusCode.ORIENTATION_NOT_SUPPORTED,
        StatusCode.BLOCKED_ON_SCREEN
    )

    /** Failures of a campaign's display checks. */
    fun priorityFailureReasons(): Map<StatusCode, String> = reasons(
        "PRT_",
        StatusCode.CAMPAIGN_PURPOSE_SERVED,
        StatusCode.MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED,
        StatusCode.NUDGE_POSITION_UNAVAILABLE,
        StatusCode.ORIENTATION_NOT_SUPPORTED,
        StatusCode.BLOCKED_ON_SCREEN,
        StatusCode.GLOBAL_DELAY,
        StatusCode.EXPIRY,
        StatusCode.INVALID_SCREEN,
        StatusCode.INVALID_CONTEXT,
        StatusCode.MAX_COUNT,
        StatusCode.CAMPAIGN_DELAY
    )

    /**
     * The reason is the prefix joined to the enum name, for example "PRT_" with GLOBAL_DELAY gives
     * "PRT_GLOBAL_DELAY".
     */
    private fun reasons(prefix: String, vararg codes: StatusCode): Map<StatusCode, String> =
        codes.associateWith { prefix + it.name }
}
