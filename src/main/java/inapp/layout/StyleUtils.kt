package inapp.layout

import model.InAppPayload
import style.ContainerStyle

/**
 * Convenience method to get the style of the container element.
 *
 * @return The styling to apply to the whole container
 */
fun getContainerStyle(payload: InAppPayload): ContainerStyle {
    // A payload without a primary container cannot be laid out, so it fails with
    // IllegalStateException.
    if(payload.primaryContainer==null) {
        throw IllegalStateException("no primary container found")
    }
    // The cast throws ClassCastException if the style is not a ContainerStyle.
    return payload.primaryContainer.style as ContainerStyle
}
