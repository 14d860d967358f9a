/*
 * Mutable holder of display settings, defaulting to empty text, zero sizes and color -1.
 */
package style

class StyleConfig {
    var subtitle: String = ""
    var gravity: Int = 0
    var color: Int = -1
    var iconResId: Int = 0
    var title: String = ""
    var enabled: Boolean = false
        private set
    var maxLines: Int = 0
    var minWidth: Int = 0
}
