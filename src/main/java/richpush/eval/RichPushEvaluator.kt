/*
 * Decides whether a push payload's rich-push template can be shown on this device. It reads the
 * collapsed and expanded template types from a JSON string in the payload extras and checks them
 * against the compact and full style sets. Timer templates also need Android N or later.
 */
package richpush.eval

import android.os.Build
import android.os.Bundle
import logging.Logger
import org.json.JSONObject
import pushbase.model.PushPayload
import richpush.model.Card
import richpush.model.TextElement

internal class RichPushEvaluator(private val logger: Logger) {
    private val logTag = "RichPush_5.1.2_Evaluator"

    fun isSupportedPayload(payload: PushPayload): Boolean {
        val collapsedType = payload.extras.getCollapsedType()
        val expandedType = payload.extras.getExpandedType()
        return isSupportedTemplate(collapsedType, expandedType, Build.VERSION.SDK_INT)
    }

    /**
     * Returns null when the key is absent, richPush has no expanded entry, or parsing throws (the
     * error is logged). The collapsed variant below works the same way on the collapsed entry.
     */
    private fun Bundle.getExpandedType(): String? = try {
        val moeFeatures = getString("moeFeatures") ?: return null
        val richPush = JSONObject(moeFeatures).getJSONObject("richPush")
        if (richPush.has("expanded")) richPush.getJSONObject("expanded").getString("type")
        else null
    } catch (throwable: Throwable) {
        logger.log(1, throwable) { "$logTag getExpandedType() : " }
        null
    }

    private fun Bundle.getCollapsedType(): String? = try {
        val moeFeatures = getString("moeFeatures") ?: return null
        val richPush = JSONObject(moeFeatures).getJSONObject("richPush")
        if (richPush.has("collapsed")) richPush.getJSONObject("collapsed").getString("type")
        else null
    } catch (throwable: Throwable) {
        logger.log(1, throwable) { "$logTag getCollapsedType() : " }
        null
    }

    /**
     * Returns false when both types are null or blank. Otherwise it needs a collapsed type in the
     * compact styles or an expanded type in the full styles, plus device compatibility. Example: a
     * timer type on API 23 always fails, because 23 is below N (24).
     */
    fun isSupportedTemplate(collapsedType: String?, expandedType: String?, osVersion: Int): Boolean {
        val isEmptyCollapsedStyle = collapsedType.isNullOrBlank()
        val isEmptyExpandedStyle = expandedType.isNullOrBlank()
        if (isEmptyExpandedStyle && isEmptyCollapsedStyle) return false
        var isSupportedTemplate = (isEmptyExpandedStyle && collapsedType in StyleSets.getCompactStyles())
                || (isEmptyCollapsedStyle && expandedType in StyleSets.getFullStyles())
                || (collapsedType in StyleSets.getCompactStyles())
                || (expandedType in StyleSets.getFullStyles())
        isSupportedTemplate = isSupportedTemplate && isCompatibleWithDevice(collapsedType, expandedType, osVersion)

        return isSupportedTemplate
    }

    /**
     * If either type is timer or timerWithProgressbar, osVersion must be at least N; every other
     * combination counts as compatible.
     */
    private fun isCompatibleWithDevice(
        collapsedType: String?,
        expandedType: String?,
        osVersion: Int
    ): Boolean = if (collapsedType == "timer" || expandedType == "timer"
        || collapsedType == "timerWithProgressbar" || expandedType == "timerWithProgressbar"
    ) {
        osVersion >= Build.VERSION_CODES.N
    } else {
        true
    }

    fun hasNonBlankText(defaultText: TextElement): Boolean = defaultText.text.isNotBlank() && defaultText.hint.isNotBlank()

    /**
     * Both types must be non-null here, so ("timer", null) gives false.
     */
    fun hasTimerType(collapsedType: String?, expandedType: String?): Boolean = collapsedType != null && expandedType != null
            && (collapsedType == "timer" || expandedType == "timer"
            || collapsedType == "timerWithProgressbar" || expandedType == "timerWithProgressbar")

    fun hasImageWidget(card: Card): Boolean {
        for (widget in card.widgets) {
            if (widget.type == 0 && "image" == widget.name) return true
        }
        return false
    }

    /**
     * Plain timer gives false here; only timerWithProgressbar in either type, with both non-null,
     * gives true.
     */
    fun hasTimerWithProgressbar(collapsedType: String?, expandedType: String?): Boolean = collapsedType != null && expandedType != null && (collapsedType == "timerWithProgressbar" || expandedType == "timerWithProgressbar")
}
