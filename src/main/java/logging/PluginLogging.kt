package logging

/**
 * The plugin base's logging.
 */
object PluginLogging {
    /** The logger for code that has no SDK instance. */
    fun logger(): Logger.Companion = Logger
}
