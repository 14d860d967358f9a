package inappmodel

import style.Style

/**
 * A box of an in-app layout, with its style.
 */
class Container(val style: Style)
