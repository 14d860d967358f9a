/*
 * Has a single constant, so a when over it needs no else branch.
 */
package session

/**
 * Why a test in-app session ended: its time ran out.
 */
enum class SessionTerminationType {
    SESSION_EXPIRED
}
