/*
 * Picks whether a node matches when its event is tracked or when it is absent.
 */
package model

/**
 * Whether a path node asks for its event to happen or not to happen.
 */
enum class PathEventType {
    HAS_EXECUTED,
    HAS_NOT_EXECUTED,
}
