/*
 * Checks the size arithmetic of in-app layouts on fixed screens. Margins and padding are
 * percentages: left and right of the width, top and bottom of the height. Results come back as
 * Dimension or Insets, and each assertion is a worked number.
 */
package inapp.layout

import app.inapp.model.Dimension
import campaign.CampaignContext
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import inappmodel.*
import meta.DeliveryControl
import meta.FrequencyCapping
import model.InAppPayload
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import style.ContainerStyle
import style.Style
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class LayoutTest {
    /**
     * Left 5, right 5, top 10 and bottom 2.5, all percentages.
     */
    private val margin = Margin(5.0, 5.0, 10.0, 2.5)

    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun containerAndStyleSizes() {
        // Trace: the width is 1000 minus 5% twice, giving 900. The height is 2000 minus 10% (200),
        // 2.5% (50) and the 100 passed in ViewCreationMeta. The style's own 50 and 80 play no
        // part.
        val size = computeContainerSize(ViewCreationMeta(Dimension(1000, 2000), 100), Style(50.0, 80.0, margin))
        assertEquals(Dimension(900, 2000 - 200 - 50 - 100), size)
        // Style takes height then width. Width 80% of 1000 is 800, height -2 passes through as
        // WRAP_CONTENT, and 25% of 2000 is 500.
        assertEquals(Dimension(800, WRAP_CONTENT), computeStyleSize(Dimension(1000, 2000), Style(-2.0, 80.0, margin)))
        assertEquals(Dimension(800, 500), computeStyleSize(Dimension(1000, 2000), Style(25.0, 80.0, margin)))
    }

    @Test
    fun expandedSizeInsetsAndPercent() {
        val wide = Container(ContainerStyle(10.0, 10.0, margin, 300.0, Percentage(100.0)))
        // With 300 as the fourth style value and density 2, both sides grow by 1200 (10 to 1210,
        // 20 to 1220). With that value null, the size is returned unchanged.
        assertEquals(Dimension(1210, 1220), computeExpandedSize(wide, Dimension(10, 20), 2f))
        val noMax = Container(ContainerStyle(10.0, 10.0, margin, null, Percentage(100.0)))
        assertEquals(Dimension(10, 20), computeExpandedSize(noMax, Dimension(10, 20), 2f))
        // 12.5% of 1080 is 135, and 10% and 2.5% of 2000 are 200 and 50. Insets keep the order
        // left, right, top, bottom.
        assertEquals(Insets(0, 135, 200, 50), computeMarginInsets(Dimension(1080, 2000), Margin(0.0, 12.5, 10.0, 2.5)))
        // Padding comes first here: 1% of 1000 is 10 on the left, and 1% of 2000 is 20 at the
        // bottom.
        assertEquals(Insets(10, 0, 0, 20), computePaddingInsets(Padding(1.0, 0.0, 0.0, 1.0), Dimension(1000, 2000)))
        assertEquals(333, percentOf(33.3, 1000))
    }

    @Test
    fun containerStyleNeedsPrimaryContainer() {
        val style = ContainerStyle(10.0, 10.0, margin, null, null)
        // The container's own style object is returned; a payload with no container throws
        // IllegalStateException.
        assertSame(style, getContainerStyle(payload(Container(style))))
        assertThrows(IllegalStateException::class.java) { getContainerStyle(payload(null)) }
    }

    private fun payload(container: Container?) = InAppPayload("c1", CampaignContext("c1"), "POP_UP", JSONObject(),
        DeliveryControl(FrequencyCapping(false, 0, 0)), 1, null, "t", emptySet(), JSONObject(), container, null)
}
