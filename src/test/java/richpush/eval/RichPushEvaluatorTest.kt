/*
 * Tests RichPushEvaluator's checks on push payloads. A rich-push payload is supported only when
 * its moeFeatures JSON parses and gives a supported collapsed and expanded style. A timer template
 * needs API level 24. The helper checks look at template types, image widgets and non-blank text.
 */
package richpush.eval

import android.os.Bundle
import logging.Logger
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pushbase.model.PushPayload
import richpush.model.Card
import richpush.model.TextElement
import richpush.model.Widget

@RunWith(RobolectricTestRunner::class)
class RichPushEvaluatorTest {
    private val evaluator = RichPushEvaluator(Logger("test", 5))

    /**
     * The moeFeatures entry is left out entirely when features is null.
     */
    private fun payload(features: String?) = PushPayload(Bundle().apply { if (features != null) putString("moeFeatures", features) })

    @Test
    fun supportedPayloadNeedsKnownStyles() {
        assertTrue(evaluator.isSupportedPayload(payload(
            """{"richPush":{"collapsed":{"type":"imageBanner"},"expanded":{"type":"imageCarousel"}}}""")))
        // A payload whose only style is a collapsed imageCarousel is refused.
        assertFalse(evaluator.isSupportedPayload(payload("""{"richPush":{"collapsed":{"type":"imageCarousel"}}}""")))
        assertFalse(evaluator.isSupportedPayload(payload(null)))
        // Malformed JSON gives false rather than an exception.
        assertFalse(evaluator.isSupportedPayload(payload("{not json")))
    }

    @Test
    fun timerNeedsNougat() {
        // API 23 is refused and API 24 is accepted for the timer template.
        assertFalse(evaluator.isSupportedTemplate(null, "timer", 23))
        assertTrue(evaluator.isSupportedTemplate(null, "timer", 24))
        // A blank first argument with an empty second one is refused even on API 30.
        assertFalse(evaluator.isSupportedTemplate(" ", "", 30))
    }

    @Test
    fun helperChecks() {
        // timer with a null second argument does not count as a timer type.
        assertFalse(evaluator.hasTimerType("timer", null))
        assertTrue(evaluator.hasTimerType("stylizedBasic", "timerWithProgressbar"))
        assertFalse(evaluator.hasTimerWithProgressbar("timer", "timer"))
        assertTrue(evaluator.hasTimerWithProgressbar("timerWithProgressbar", "x"))
        // The check is true when both widgets are images and false when one of them is text.
        assertTrue(evaluator.hasImageWidget(Card(listOf(Widget(1, "image"), Widget(0, "image")))))
        assertFalse(evaluator.hasImageWidget(Card(listOf(Widget(1, "image"), Widget(0, "text")))))
        assertTrue(evaluator.hasNonBlankText(TextElement("a", "b")))
        // A second text that is only whitespace counts as blank.
        assertFalse(evaluator.hasNonBlankText(TextElement("a", " ")))
    }
}
