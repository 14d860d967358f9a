package app.push.token

/**
 * Where the tokens this package passes on come from.
 */
object CardFragment {

    /** The registration source of tokens the SDK fetched itself. */
    fun getRegistrationSource(): String = "MoE"
}
