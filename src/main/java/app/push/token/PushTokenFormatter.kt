package app.push.token

/**
 * Brings a push token to the form that is kept and passed on.
 */
object PushTokenFormatter {

    /** The token without surrounding whitespace. */
    fun format(token: String): String = token.trim()
}
