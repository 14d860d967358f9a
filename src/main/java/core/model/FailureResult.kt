package core.model

/**
 * A data server call that was refused.
 */
class FailureResult
