package callbacks

import entity.CardsPayload

/**
 * Hears the answer of a cards fetch, on the main thread.
 */
fun interface CardsCallback {
    /** Gets the user's cards, or null when there were none to give (no instance, or a failure). */
    fun onResult(payload: CardsPayload?)
}
