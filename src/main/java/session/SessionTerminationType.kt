package session

/**
 * Why a test in-app session ended; the code that ends sessions names the reasons.
 */
enum class SessionTerminationType
