package cards.style

/**
 * A container's background colour ("" when unset).
 */
data class ContainerStyle(val bgColor: String)
