package cards.types

/**
 * The card templates this SDK lays out.
 */
enum class TemplateType { BASIC }
