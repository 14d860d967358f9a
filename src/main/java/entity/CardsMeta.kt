package entity

/**
 * The cards meta of the last sync: the categories in the order they are shown, and whether an
 * "All" category is enabled.
 */
data class CardsMeta(val isAllCategoryEnabled: Boolean, val categories: List<String>)
