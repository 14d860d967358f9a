package core.exception

/**
 * Data may not be sent: the account or the SDK is disabled.
 */
class DataException(message: String) : Exception(message)
