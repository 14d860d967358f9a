package app.inapp.widget

import android.content.Context
import inappmodel.ViewCreationMeta
import model.InAppPayload
import sdk.SdkInstance

/**
 * What an in-app view is built from: the context, the SDK instance, the payload, the screen it is
 * laid out on and the screen density.
 */
class WidgetBuilderMeta(
    val context: Context,
    val sdkInstance: SdkInstance,
    val payload: InAppPayload,
    val viewCreationMeta: ViewCreationMeta,
    val densityScale: Float
)
