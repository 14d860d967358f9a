package app.inapp.exceptions

/**
 * Thrown when an in-app view can't be built from its payload.
 */
class ViewCreationException(message: String) : Exception(message)
