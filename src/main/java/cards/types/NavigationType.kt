package cards.types

/**
 * Where a navigate action goes: a deep link, or a screen of the app by name.
 */
enum class NavigationType { DEEPLINK, SCREEN }
