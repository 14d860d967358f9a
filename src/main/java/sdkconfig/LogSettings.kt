package sdkconfig

/**
 * The highest log level written (1 error ... 5 verbose), and whether release builds log at all.
 */
class LogSettings(val level: Int, val isEnabledForReleaseBuild: Boolean)
