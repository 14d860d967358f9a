package cardsmodule

/**
 * Whether the cards module is in the app.
 */
object CardsModule {
    /** True when the cards module is on the class path. */
    fun isAvailable() = runCatching { Class.forName("cards.CardHelper") }.isSuccess
}
