package entity

/**
 * A data server host the SDK may call, and whether calls to it are blocked.
 */
data class Authority(val authority: String, var isBlocked: Boolean)
