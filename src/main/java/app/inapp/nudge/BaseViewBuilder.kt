package app.inapp.nudge

import app.inapp.widget.WidgetBuilderMeta

/**
 * The base of the in-app view builders: holds what the view is built from.
 */
abstract class BaseViewBuilder(val widgetBuilderMeta: WidgetBuilderMeta)
