package cards.model

/**
 * The daily slot a card may show in, as "HH:mm"; empty when there is none.
 */
data class Showtime(val startTime: String, val endTime: String)
