/*
 * Drives the resizeable nudge builder against real views on a started activity under Robolectric
 * with native graphics. Each test builds a builder from a non-intrusive, bottom-positioned payload
 * whose container style carries the display size under test. The first test wires screen
 * controllers into a primary layout and media frame, then clicks between fullscreen and minimised.
 * After letting the main looper run past the transitions, it checks visibility, sizes, gravity and
 * the builder's current display size. The second test covers auto-hiding and audio controller
 * visibility and the exceptions two builder calls raise.
 */
package app.inapp.nudge

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import app.inapp.enums.DisplaySize
import app.inapp.enums.DisplaySize.FULLSCREEN
import app.inapp.enums.DisplaySize.MINIMISED
import app.inapp.exceptions.ViewCreationException
import app.inapp.model.Dimension
import app.inapp.res.Animations
import app.inapp.widget.WidgetBuilderMeta
import campaign.CampaignContext
import inappmodel.Container
import inappmodel.Margin
import inappmodel.ViewCreationMeta
import java.time.Duration
import meta.DeliveryControl
import meta.FrequencyCapping
import model.InAppPayload
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import position.InAppPosition
import style.ContainerStyle
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResizeableNudgeBuilderTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSdk.reset()
        // setup() takes the activity through create, start, resume and visible, so setContentView,
        // layout and performClick act on an attached window.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun builder(displaySize: DisplaySize?): ResizeableNudgeBuilder {
        // The style uses WRAP_CONTENT as a double for width, 40 for height, zero margins and the
        // display size passed in. A null display size is what makes getPrimaryDisplaySize throw
        // later.
        val style = ContainerStyle(WRAP_CONTENT.toDouble(), 40.0, Margin(0.0, 0.0, 0.0, 0.0), null, null, displaySize)
        val payload = InAppPayload("c1", CampaignContext("c1"), "NON_INTRUSIVE", JSONObject(),
            DeliveryControl(FrequencyCapping(false, 0, 0)), 1, null, "t", emptySet(), JSONObject(), Container(style), InAppPosition.BOTTOM)
        // The Dimension(1000, 2000) given here sets the width the media is stretched to in
        // fullscreen: the expected 1000 wide media view below matches it.
        val meta = WidgetBuilderMeta(activity, TestSdk.instance("NUDGE"), payload, ViewCreationMeta(Dimension(1000, 2000), 100), 2f)
        return ResizeableNudgeViewBuilder(meta)
    }

    /**
     * Robolectric pauses the main looper, so posted work and animations only run when its clock is
     * advanced by this much.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun controllersResizeTheNudge() {
        val builder = builder(MINIMISED)
        // Registering the image ties its visibility to the display size: it is GONE while
        // minimised and VISIBLE once fullscreen, as the asserts below check.
        val image = ImageView(activity).also { builder.handleBackgroundImageForResizeableNudge(builder.getContainerStyle(), it) }
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        // The primary layout starts at 400 wide and the media view at 400 by 225; these are the
        // sizes minimising must restore.
        val primary = RelativeLayout(activity).also { root.addView(it, FrameLayout.LayoutParams(400, WRAP_CONTENT)) }
        val media = FrameLayout(activity).also { primary.addView(it, RelativeLayout.LayoutParams(400, 225)) }
        val mediaView = View(activity).also { media.addView(it, FrameLayout.LayoutParams(400, 225)) }
        val controllers = FrameLayout(activity).also { media.addView(it) }
        // The controller buttons are read only after a short idle, so any work this call posts has
        // run before the children are inspected.
        builder.addScreenControllers(primary, media, Dimension(1920, 1080), builder.getPrimaryDisplaySize(), controllers, mediaView)
        idle(10)
        // Child 0 is taken as the fullscreen button and child 1 as the minimise button; the
        // visibility asserts depend on this order.
        val (fullscreen, minimise) = (0..1).map { controllers.getChildAt(it) as ImageView }
        val params = fullscreen.layoutParams as FrameLayout.LayoutParams
        // The fullscreen button is 96 by 96 px, anchored bottom-end, with 16 px padding.
        assertEquals(listOf(96, 96, Gravity.BOTTOM or Gravity.END, 16), listOf(params.width, params.height, params.gravity, fullscreen.paddingLeft))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(fullscreen.visibility, minimise.visibility, image.visibility))

        fullscreen.performClick()
        // 400 ms of looper time is enough for the resize to finish before sizes are read.
        idle(400)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), listOf(fullscreen.visibility, minimise.visibility, image.visibility))
        // The media keeps the 1920 by 1080 aspect ratio at the full 1000 px width: 1000 × 1080 /
        // 1920 = 562.5, truncated to 562. The primary layout fills its parent's height.
        assertEquals(listOf(1000, 562, MATCH_PARENT), listOf(mediaView.layoutParams.width, mediaView.layoutParams.height, primary.layoutParams.height))
        assertEquals(FULLSCREEN, builder.currentDisplaySize)

        minimise.performClick()
        idle(400)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(fullscreen.visibility, minimise.visibility, image.visibility))
        assertEquals(listOf(400, 225), listOf(mediaView.layoutParams.width, mediaView.layoutParams.height))
        // Minimising restores the original sizes and puts the primary layout back at bottom,
        // centred horizontally.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (primary.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(MINIMISED, builder.currentDisplaySize)
    }

    @Test
    fun mediaControls() {
        val builder = builder(MINIMISED)
        // Both views start GONE, so any VISIBLE state afterwards comes from the builder.
        val (autoHidden, kept) = List(2) { View(activity).apply { visibility = View.GONE } }
        activity.setContentView(FrameLayout(activity).apply { addView(autoHidden); addView(kept) })
        // With the flag true the controller is shown and then hidden again after a delay; with
        // false it stays shown.
        builder.showMediaController(autoHidden, true)
        builder.showMediaController(kept, false)
        assertEquals(View.VISIBLE, autoHidden.visibility)
        // 1500 ms of looper time lets the auto-hide fire for the first view only.
        idle(1500)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(autoHidden.visibility, kept.visibility))

        // With true the first view is shown and the second hidden; false swaps them.
        builder.handleAudioController(true, autoHidden, kept)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(autoHidden.visibility, kept.visibility))
        builder.handleAudioController(false, autoHidden, kept)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(autoHidden.visibility, kept.visibility))

        // A builder whose style has no display size fails with ViewCreationException instead of
        // returning a default.
        assertThrows(ViewCreationException::class.java) { builder(null).getPrimaryDisplaySize() }
        assertThrows(IllegalStateException::class.java) { builder.createControllerButton(Gravity.END, Animations.show) }
    }
}
