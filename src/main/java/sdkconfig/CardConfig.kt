package sdkconfig

/**
 * The cards screens' settings: whether pull-to-refresh is on, and the drawable shown when a
 * category has no cards (0 or less keeps the default one).
 */
class CardConfig(val isSwipeToRefreshEnabled: Boolean, val noCardsImage: Int)
