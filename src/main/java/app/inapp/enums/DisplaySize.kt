/*
 * The two sizes a resize moves a nudge between.
 */
package app.inapp.enums

/**
 * How large a resizeable nudge is shown: over the whole screen or at its own size.
 */
enum class DisplaySize {
    FULLSCREEN, MINIMISED
}
