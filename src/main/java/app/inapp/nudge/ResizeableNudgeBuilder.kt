/*
 * Switches a media nudge between a minimised frame and a fullscreen frame with a timed resize
 * animation. addScreenControllers creates two overlapping buttons at the bottom-end corner, only
 * one visible at a time. Their clicks run the companion handlers, which each ask
 * getResizeValueAnimator for a new 300 ms AnimatorSet, start it and record the target in
 * currentDisplaySize. On each frame, two animators blend the outer containers and the media view
 * between fixed start and target sizes, while the start and end callbacks swap the buttons and set
 * gravity and heights. Size changes go through onDisplaySizeChangeStart and onDisplaySizeChangeEnd
 * to the one optional displayListener, which handleBackgroundImageForResizeableNudge uses to show
 * or hide a background image.
 */
package app.inapp.nudge

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import app.inapp.enums.DisplaySize
import app.inapp.exceptions.ViewCreationException
import app.inapp.listeners.DisplaySizeListener
import app.inapp.model.Dimension
import app.inapp.res.Animations
import app.inapp.res.Drawables
import style.ContainerStyle
import app.inapp.utils.ViewSizeUtils
import app.inapp.view.ViewUtils
import app.inapp.widget.WidgetBuilderMeta
import inapp.delivery.LayoutUtils

/**
 * Base for builders whose media can be resized; subclasses supply the views and may override the
 * two size-change hooks, and the only state kept here is currentDisplaySize plus the single
 * listener slot.
 */
abstract class ResizeableNudgeBuilder(widgetBuilderMeta: WidgetBuilderMeta) :
    BaseViewBuilder(widgetBuilderMeta) {
    /**
     * Prefix put in front of every log message this builder writes.
     */
    private val tag = "InApp_8.7.1_ResizeableNudgeBuilder"

    /**
     * Target size of the most recent resize, set only by the two click handlers right after they
     * start the animation, so it already holds the target while the resize runs; reading it before
     * any click throws, since it is lateinit.
     */
    lateinit var currentDisplaySize: DisplaySize

    /**
     * One listener slot: setDisplayListener replaces any earlier listener, and while it is null
     * the size-change hooks notify nobody.
     */
    private var displayListener: DisplaySizeListener? = null

    /**
     * Companion helpers receive the owning builder explicitly and call back into it for animators,
     * hooks, context and state.
     */
    companion object {

        /**
         * @param resizeableNudgeBuilder builder owning the nudge being resized
         * @param primaryContainerLayout outer container for media
         * @param mediaContainer container of the media view
         * @param mediaDimension dimension of the media
         * @param fullscreenControllerButton button to view in fullscreen
         * @param scaleDownMinimisedController button for scale down
         */
        private fun onFullscreenControllerClick(
            resizeableNudgeBuilder: ResizeableNudgeBuilder,
            primaryContainerLayout: RelativeLayout,
            mediaContainer: FrameLayout,
            mediaDimension: Dimension,
            mediaView: View,
            fullscreenControllerButton: ImageView,
            scaleDownMinimisedController: ImageView,
        ): AnimatorSet {
            val targetDisplaySize = DisplaySize.FULLSCREEN

            // A new set is built on each click, starting from the container's layout size at the
            // moment of the click.
            val resizeValueAnimator = resizeableNudgeBuilder.getResizeValueAnimator(
                primaryContainerLayout,
                mediaContainer,
                mediaDimension,
                targetDisplaySize,
                mediaView,
            )

            resizeValueAnimator.addListener(object : Animator.AnimatorListener {

                // The start hook reports MINIMISED, the size being left, not the target; with the
                // background image listener this makes the image visible as the grow begins.
                override fun onAnimationStart(animation: Animator) {
                    resizeableNudgeBuilder.onDisplaySizeChangeStart(DisplaySize.MINIMISED)
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Align the primary container to the top and let it fill the parent's height
                    val expandedContainerParams =
                        primaryContainerLayout.layoutParams as FrameLayout.LayoutParams
                    // ORing adds TOP to the gravity already set instead of replacing it.
                    expandedContainerParams.gravity =
                        expandedContainerParams.gravity or Gravity.TOP
                    // MATCH_PARENT replaces the last interpolated pixel height, so the container
                    // fills the parent from now on rather than holding a fixed number.
                    expandedContainerParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    // Reassigning the params makes the view apply them and request a new layout.
                    primaryContainerLayout.layoutParams = expandedContainerParams

                    // parent of media container
                    val parentOfMediaContainer = mediaContainer.parent as View
                    val parentOfMediaContainerLP = parentOfMediaContainer.layoutParams
                    // The media container's parent gets the same full height; its width stays at
                    // the last interpolated value.
                    parentOfMediaContainerLP.height = ViewGroup.LayoutParams.MATCH_PARENT
                    parentOfMediaContainer.layoutParams = parentOfMediaContainerLP

                    // Both buttons share the bottom-end corner, so only the minimise button is
                    // left visible and clickable.
                    fullscreenControllerButton.visibility = View.GONE
                    scaleDownMinimisedController.visibility = View.VISIBLE
                    // Detaches this listener from the set once it has run.
                    resizeValueAnimator.removeListener(this)

                    // The end hook is told the size actually reached, after the buttons are
                    // swapped.
                    resizeableNudgeBuilder.onDisplaySizeChangeEnd(DisplaySize.FULLSCREEN)

                    val mediaViewLP = mediaView.layoutParams as FrameLayout.LayoutParams
                    // Keeps the media centred in its frame after the last size step.
                    mediaViewLP.gravity = Gravity.CENTER
                    mediaView.layoutParams = mediaViewLP
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })

            resizeValueAnimator.start()
            // Updated right after start, not when the animation ends.
            resizeableNudgeBuilder.currentDisplaySize = targetDisplaySize
            // Returned so addScreenControllers can call end() on it for an instant switch.
            return resizeValueAnimator
        }

        /**
         * Callback for controller click to return from fullscreen
         */
        private fun onMinimiseControllerClick(
            resizeableNudgeBuilder: ResizeableNudgeBuilder,
            primaryContainerLayout: RelativeLayout,
            mediaContainer: FrameLayout,
            mediaDimension: Dimension,
            mediaView: View,
            scaleDownMinimisedController: ImageView,
            fullscreenControllerButton: ImageView
        ) {
            val targetDisplaySize = DisplaySize.MINIMISED

            val resizeValueAnimator = resizeableNudgeBuilder.getResizeValueAnimator(
                primaryContainerLayout,
                mediaContainer,
                mediaDimension,
                targetDisplaySize,
                mediaView,
            )
            resizeValueAnimator.addListener(object : Animator.AnimatorListener {

                // Hands the container's current params and the payload's position to
                // ViewUtils.setGravity as the shrink begins, the point where the TOP added on the
                // way to fullscreen is dealt with.
                override fun onAnimationStart(animation: Animator) {
                    val contextRef = resizeableNudgeBuilder.widgetBuilderMeta.sdkInstance
                    val expandedContainerParams =
                        primaryContainerLayout.layoutParams as FrameLayout.LayoutParams
                    ViewUtils.setGravity(
                        contextRef,
                        expandedContainerParams,
                        resizeableNudgeBuilder.widgetBuilderMeta.payload.position
                    )
                    // As on the grow path, the start hook reports the size being left, here
                    // FULLSCREEN, which makes the background image listener hide the image.
                    resizeableNudgeBuilder.onDisplaySizeChangeStart(DisplaySize.FULLSCREEN)
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Only the fullscreen button is shown again; unlike the grow path, the heights
                    // are not changed here, because each frame already set the outer layers to
                    // WRAP_CONTENT.
                    scaleDownMinimisedController.visibility = View.GONE
                    fullscreenControllerButton.visibility = View.VISIBLE
                    resizeValueAnimator.removeListener(this)
                    resizeableNudgeBuilder.onDisplaySizeChangeEnd(DisplaySize.MINIMISED)

                    val mediaViewLP = mediaView.layoutParams as FrameLayout.LayoutParams
                    mediaViewLP.gravity = Gravity.CENTER
                    mediaView.layoutParams = mediaViewLP
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            resizeValueAnimator.start()
            // Set right after start, so it reads MINIMISED while the shrink is still running.
            resizeableNudgeBuilder.currentDisplaySize = targetDisplaySize
        }

        /**
         *  For animating the primary container with some factor
         * @param primaryContainerLayout root container layout to be animated
         * @param initialContainerDimension initial container dimension from which animation begins
         * @param animation animator providing the animated fraction
         */
        private fun onContainerAnimationUpdate(
            resizeableNudgeBuilder: ResizeableNudgeBuilder,
            primaryContainerLayout: RelativeLayout,
            mediaContainer: FrameLayout,
            initialContainerDimension: Dimension,
            targetContainerDimension: Dimension,
            displaySize: DisplaySize,
            animation: ValueAnimator
        ) {
            // animatedFraction already has the set's ease-in-out interpolator applied, so the
            // blend factor eases rather than moving linearly.
            resizeableNudgeBuilder.updateContainerAnimatedDimension(
                primaryContainerLayout,
                mediaContainer,
                initialContainerDimension,
                targetContainerDimension,
                animation.animatedFraction,
                displaySize
            )
        }

        /**
         * For animating the media view frame
         */
        private fun onMediaAnimationUpdate(
            displaySize: DisplaySize,
            resizeableNudgeBuilder: ResizeableNudgeBuilder,
            mediaView: View,
            minimisedMediaDimension: Dimension,
            fullScreenMediaDimension: Dimension,
            animation: ValueAnimator
        ) {
            // The media frames are fixed ends: a grow runs from the minimised ratio frame to the
            // fullscreen one, a shrink the reverse, so the media view's size at click time is not
            // used.
            when (displaySize) {
                DisplaySize.FULLSCREEN -> resizeableNudgeBuilder.updateViewAnimatedDimension(
                    mediaView,
                    minimisedMediaDimension,
                    fullScreenMediaDimension,
                    animation.animatedFraction
                )

                DisplaySize.MINIMISED -> resizeableNudgeBuilder.updateViewAnimatedDimension(
                    mediaView,
                    fullScreenMediaDimension,
                    minimisedMediaDimension,
                    animation.animatedFraction
                )
            }
        }

        /**
         * Fades a controller overlay out; the builder is passed only for its context.
         */
        private fun hideController(
            controllerView: View,
            resizeableNudgeBuilder: ResizeableNudgeBuilder,
        ) {
            // Already hidden
            if (controllerView.visibility == View.GONE) {
                return
            }
            // The fade lasts 300 ms, and with fillAfter false the view is not held at the
            // animation's last frame.
            val hideMediaController =
                AnimationUtils.loadAnimation(
                    resizeableNudgeBuilder.widgetBuilderMeta.context, Animations.hide
                )
            hideMediaController.apply {
                duration = 300
                fillAfter = false
            }

            controllerView.animation = hideMediaController
            // GONE takes the view out of layout, so a second call returns early.
            controllerView.visibility = View.GONE
        }
    }

    /**
     * To update the dimension of primary container for the animated fraction
     * @param primaryContainerLayout outer container for media
     * @param targetAlpha animated fraction
     */
    private fun updateContainerAnimatedDimension(
        primaryContainerLayout: RelativeLayout,
        mediaContainer: FrameLayout,
        initialContainerDimension: Dimension,
        targetContainerDimension: Dimension,
        targetAlpha: Float,
        displaySize: DisplaySize,
    ) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag updateContainerAnimatedDimension(): " +
                    "will update the dimension for fraction=$targetAlpha and animating to displaySize: $displaySize"
        }

        // Linear blend of start and target: a start width of 400, a target of 1000 and a fraction
        // of 0.25 give 400 + 600 × 0.25 = 550; toInt() drops any fractional pixel toward zero.
        val currentWidth =
            (initialContainerDimension.width + (targetContainerDimension.width - initialContainerDimension.width) * targetAlpha).toInt()

        val currentHeight =
            (initialContainerDimension.height + (targetContainerDimension.height - initialContainerDimension.height) * targetAlpha).toInt()

        widgetBuilderMeta.sdkInstance.logger.log { "$tag updateContainerAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight" }

        // The media container always takes both interpolated values, so it is the layer that
        // actually carries the changing height.
        val mediaContainerLP = mediaContainer.layoutParams
        mediaContainerLP.apply {
            width = currentWidth
            height = currentHeight
        }

        val parentOfMediaContainer = mediaContainer.parent as View
        parentOfMediaContainer.layoutParams.apply {
            width = currentWidth
            // When shrinking, the two outer layers wrap their content instead of taking the target
            // height, so they follow the media container's height down.
            if ((displaySize == DisplaySize.FULLSCREEN)) {
                height = currentHeight
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        primaryContainerLayout.layoutParams.apply {
            width = currentWidth
            if ((displaySize == DisplaySize.FULLSCREEN)) {
                height = currentHeight
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag updateContainerAnimatedDimension(): " +
                    "updated dimensions for fraction=$targetAlpha and animating to displaySize: $displaySize"
        }
    }

    /**
     * To update the dimension of the given view
     */
    private fun updateViewAnimatedDimension(
        targetView: View,
        initialContainerDimension: Dimension,
        targetContainerDimension: Dimension,
        targetAlpha: Float
    ) {
        // Same blend as for the containers: from a height of 360 toward 720 at a fraction of 0.5
        // gives 360 + 360 × 0.5 = 540.
        val currentWidth =
            (initialContainerDimension.width + (targetContainerDimension.width - initialContainerDimension.width) * targetAlpha).toInt()

        val currentHeight =
            (initialContainerDimension.height + (targetContainerDimension.height - initialContainerDimension.height) * targetAlpha).toInt()

        widgetBuilderMeta.sdkInstance.logger.log { "$tag updateViewAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight" }

        // The cast requires the view's params to be FrameLayout.LayoutParams; any other params
        // type throws ClassCastException on the first frame.
        val targetViewLayout = targetView.layoutParams as FrameLayout.LayoutParams
        targetViewLayout.apply {
            gravity = Gravity.CENTER
            width = currentWidth
            height = currentHeight
        }

        // Reassigning triggers a layout pass at the new size.
        targetView.layoutParams = targetViewLayout
    }

    private fun setDisplayListener(displayListener: DisplaySizeListener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.displayListener = displayListener
    }

    /**
     * To show the media controller
     * @param controllerView media controller frame layer
     */
    fun showMediaController(controllerView: View, keepMediaAutoHidable: Boolean) {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag showMediaController(): " }

        // if controllerView is already visible, then return immediately
        if (controllerView.visibility == View.VISIBLE) return

        // The fade-in lasts 300 ms, and with fillAfter true the final frame of the animation stays
        // applied after it ends.
        val showMediaController =
            AnimationUtils.loadAnimation(widgetBuilderMeta.context, Animations.show)

        showMediaController.apply {
            duration = 300
            fillAfter = true
        }

        controllerView.animation = showMediaController
        controllerView.visibility = View.VISIBLE

        if (keepMediaAutoHidable) {
            // self hiding
            try {
                // The hide is queued on the view 1500 ms later and does nothing if the view is
                // already GONE by then.
                controllerView.postDelayed({ hideController(controllerView, this) }, 1500)
            } catch (exception: Throwable) {
                // If queueing fails, the exception is logged and the controller stays visible.
                widgetBuilderMeta.sdkInstance.logger.log(1, exception) { "$tag showMediaController(): " }
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$tag showMediaController(): completed" }
    }

    fun handleAudioController(
        isMute: Boolean,
        audioOffButton: View,
        audioOnButton: View
    ) {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag handleAudioController(): isMute=$isMute" }

        // Exactly one of the two buttons is shown: mute shows the audio-off button; the other
        // becomes GONE so it takes no space.
        if (isMute) {
            audioOffButton.visibility = View.VISIBLE
            audioOnButton.visibility = View.GONE
        } else {
            audioOffButton.visibility = View.GONE
            audioOnButton.visibility = View.VISIBLE
        }
    }

    open fun onDisplaySizeChangeStart(displaySize: DisplaySize) {
        // Overrides must call super for the listener to be notified.
        displayListener?.onDisplaySizeChangeStart(displaySize)
    }

    open fun onDisplaySizeChangeEnd(displaySize: DisplaySize) {
        displayListener?.onDisplaySizeChangeEnd(displaySize)
    }
    /**
     * To handle background image visibility of an image nudge
     */
    fun handleBackgroundImageForResizeableNudge(containerStyle: ContainerStyle, imageView : ImageView){
        widgetBuilderMeta.sdkInstance.logger.log{"$tag handleBackgroundImageForResizeableNudge() : "}

        // hide the image when currentDisplaySize is minimized
        if (containerStyle.displaySize == DisplaySize.MINIMISED){
            // A nudge that starts minimised hides the image at once; for any other size its
            // visibility is left as it is.
            imageView.visibility = View.GONE
        }
        // Replaces any listener set earlier. The start hook receives the size being left and the
        // end hook the size reached, so the image is visible during and after a grow (start
        // MINIMISED shows it, end FULLSCREEN leaves it) and hidden during and after a shrink
        // (start FULLSCREEN and end MINIMISED both hide it).
        setDisplayListener(object : DisplaySizeListener {
            override fun onDisplaySizeChangeEnd(currentDisplaySize: DisplaySize) {
                widgetBuilderMeta.sdkInstance.logger.log{"$tag handleBackgroundImageForResizeableNudge() : onDisplaySizeChangeEnd(): currentDisplaySize: $currentDisplaySize"}

                // hide the image when currentDisplaySize is minimized
                if (currentDisplaySize == DisplaySize.MINIMISED){
                    imageView.visibility = View.GONE
                }


            }

            override fun onDisplaySizeChangeStart(currentDisplaySize: DisplaySize) {
                widgetBuilderMeta.sdkInstance.logger.log{"$tag handleBackgroundImageForResizeableNudge() : onDisplaySizeChangeStart(): currentDisplaySize: $currentDisplaySize"}
                // show the image when currentDisplaySize is minimized
                if (currentDisplaySize == DisplaySize.MINIMISED){
                    imageView.visibility = View.VISIBLE
                }else{
                    imageView.visibility = View.GONE
                }
            }
        })
        widgetBuilderMeta.sdkInstance.logger.log{"$tag handleBackgroundImageForResizeableNudge() : completed"}
    }

    /**
     * To create DisplaySize controller button
     * @param imageRes. Drawable resource for button.
     */
    fun createControllerButton(gravity: Int, @DrawableRes imageRes: Int): ImageView {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getControllerButton() : " }

        // A null bitmap stops creation with IllegalStateException, so a button is never returned
        // without its icon.
        val controllerBitmap =
            ViewUtils.createBitmapFromResource(widgetBuilderMeta.sdkInstance, widgetBuilderMeta.context, imageRes)
                ?: throw IllegalStateException("getControllerButton() : Couldn't create controller button, imageBitmap is null.")

        val button = ImageView(widgetBuilderMeta.context)
        // 48 density units scaled to pixels: at a densityScale of 2.75 the button is 132 px
        // square, with 8 × 2.75 = 22 px of padding on each side.
        val scaledSize = (48 * widgetBuilderMeta.densityScale).toInt()
        val baseSize = Dimension(scaledSize, scaledSize)
        button.apply {
            setImageBitmap(controllerBitmap)
        }
        button.layoutParams =
            FrameLayout.LayoutParams(baseSize.width, baseSize.height).also {
                it.gravity = gravity
            }

        val edgePadding = (8 * widgetBuilderMeta.densityScale).toInt()
        button.setPadding(edgePadding, edgePadding, edgePadding, edgePadding)
        // Click listeners are attached later by addScreenControllers.
        button.isClickable = true

        widgetBuilderMeta.sdkInstance.logger.log { "$tag getControllerButton() : completed" }
        return button
    }

    /**
     * To add/create displaySize controllers
     * These two controllers are added to control the display size
     * @param primaryContainer. outer container for media
     * @param mediaContainer. container of the media view
     * @param mediaDimension. original dimension of the media
     * @param controllerContainer. frame layer for managing controllers
     */
    fun addScreenControllers(
        primaryContainer: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: Dimension,
        displaySize: DisplaySize,
        controllerContainer: FrameLayout,
        mediaView: View
    ) {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag addScreenControllers(): Will try to add displaySize controllers to media controller" }

        // Both buttons go to BOTTOM|END of the same container, so they overlap and the visibility
        // swaps decide which one can be seen and clicked.
        val fullscreenControllerButton = createControllerButton(
            Gravity.BOTTOM or Gravity.END, Drawables.fullscreen
        )
        val scaleDownMinimisedController = createControllerButton(
            Gravity.BOTTOM or Gravity.END,
            Drawables.minimise
        )
        // Each click builds and starts a new resize from the current layout, with the other button
        // passed in so the end callback can swap them.
        fullscreenControllerButton.setOnClickListener {
            onFullscreenControllerClick(
                this,
                primaryContainer,
                mediaContainer,
                mediaDimension,
                mediaView,
                fullscreenControllerButton,
                scaleDownMinimisedController
            )
        }
        controllerContainer.addView(fullscreenControllerButton)

        scaleDownMinimisedController.setOnClickListener {
            onMinimiseControllerClick(
                this,
                primaryContainer,
                mediaContainer,
                mediaDimension,
                mediaView,
                scaleDownMinimisedController,
                fullscreenControllerButton
            )
        }
        controllerContainer.addView(scaleDownMinimisedController)

        when (displaySize) {
            // The visibilities are set right away; the fullscreen transition is then started and
            // ended at once, so the sizes, gravity and hooks take effect without a 300 ms
            // animation, and currentDisplaySize becomes FULLSCREEN.
            DisplaySize.FULLSCREEN -> {
                scaleDownMinimisedController.visibility = View.VISIBLE
                fullscreenControllerButton.visibility = View.GONE
                // A nudge that starts fullscreen opens in the state the fullscreen button leads to.
                onFullscreenControllerClick(
                    this, primaryContainer, mediaContainer, mediaDimension, mediaView,
                    fullscreenControllerButton, scaleDownMinimisedController
                ).end()
            }

            // A minimised start runs no animation and leaves currentDisplaySize unset until the
            // first click.
            DisplaySize.MINIMISED -> {
                scaleDownMinimisedController.visibility = View.GONE
                fullscreenControllerButton.visibility = View.VISIBLE
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$tag addScreenControllers(): displaySize controllers added successfully. Default displaySize: $displaySize" }
    }

    /**
     * Get the default displaySize defined inside container style.
     */
    @Throws(ViewCreationException::class)
    fun getPrimaryDisplaySize(): DisplaySize =
        getContainerStyle().displaySize
            ?: throw ViewCreationException("'displaySize' is not defined for primary container.")

    /**
     * Returns container style
     */
    fun getContainerStyle(): ContainerStyle =
        inapp.layout.getContainerStyle(widgetBuilderMeta.payload)

    /**
     * To get the animator set for media transition animation between any two states
     * @param primaryContainerLayout container layout
     * @param displaySize displaySize to be animated to.
     * @param mediaView media view frame
     */
    fun getResizeValueAnimator(
        primaryContainerLayout: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: Dimension,
        displaySize: DisplaySize,
        mediaView: View
    ): AnimatorSet {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): will try build animator according to displaySize=$displaySize" }

        // A payload without a primary container stops here with IllegalArgumentException, before
        // any animator is built.
        val primaryContainer = requireNotNull(widgetBuilderMeta.payload.primaryContainer)
        // current dimension of the primary container
        val initialContainerDimension = Dimension(
            width = primaryContainerLayout.layoutParams.width,
            height = primaryContainerLayout.layoutParams.height
        )

        // WRAP_CONTENT (-2) and MATCH_PARENT (-1) are flags, not sizes, and cannot be
        // interpolated, so the measured height is used instead. Width is used as stored and must
        // already be a pixel value.
        if (initialContainerDimension.height < 0) {
            initialContainerDimension.height =
                ViewSizeUtils.getViewDimension(primaryContainerLayout).height
        }

        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): initial view dimension=$initialContainerDimension" }

        // fullscreen media frame, height kept in the media's aspect ratio
        val fullScreenVideoContainer = LayoutUtils.computeContainerSize(
            widgetBuilderMeta.viewCreationMeta,
            primaryContainer.style
        )

        // The fullscreen media frame keeps the container width and takes its height from the media
        // ratio: a width of 1280 with 1920×1080 media gives 1280 × 1080 / 1920 = 720;
        // mediaDimension.width must not be zero.
        fullScreenVideoContainer.height =
            fullScreenVideoContainer.width * mediaDimension.height / mediaDimension.width

        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): fullscreen video dimension=$fullScreenVideoContainer" }

        // get the size of minimized frame
        val styleSize = LayoutUtils.computeStyleSize(
            widgetBuilderMeta.viewCreationMeta.deviceDimensions,
            primaryContainer.style
        )
        // The logged size is the style size before the ratio step below, which gives the minimised
        // media frame the same ratio: a style width of 640 with 1920×1080 media gives 640 × 1080 /
        // 1920 = 360.
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): minimised video dimension=$styleSize" }

        // Get the video plate height as per ratio to be maintained
        styleSize.height = styleSize.width * mediaDimension.height / mediaDimension.width

        // The container targets come from the layout computations again here rather than from the
        // ratio-adjusted frames above, so the container and the media view can end at different
        // heights.
        val targetViewDimension: Dimension = when (displaySize) {
            DisplaySize.FULLSCREEN -> {
                LayoutUtils.computeContainerSize(widgetBuilderMeta.viewCreationMeta, primaryContainer.style)
            }

            DisplaySize.MINIMISED -> {
                LayoutUtils.computeStyleSize(
                    widgetBuilderMeta.viewCreationMeta.deviceDimensions,
                    primaryContainer.style
                )
            }
        }

        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): target view dimension=$targetViewDimension" }

        // The container animator and the media animator run on the same 0 to 1 fraction, and each
        // frame recomputes sizes from the start and target values captured here.
        val containerAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { animator ->
                onContainerAnimationUpdate(
                    this@ResizeableNudgeBuilder,
                    primaryContainerLayout,
                    mediaContainer,
                    initialContainerDimension,
                    targetViewDimension,
                    displaySize,
                    animator
                )
            }
        }

        val mediaViewAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { animator ->
                onMediaAnimationUpdate(
                    displaySize,
                    this@ResizeableNudgeBuilder,
                    mediaView,
                    styleSize,
                    fullScreenVideoContainer,
                    animator
                )
            }
        }

        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): completed" }

        // The set passes its duration and interpolator to both child animators, so they stay in
        // step for 300 ms with ease-in-out timing; the set is returned unstarted, so callers can
        // add listeners before starting it.
        return AnimatorSet().apply {
            playTogether(containerAnimator, mediaViewAnimator)
            interpolator = AccelerateDecelerateInterpolator()
            duration = 300
        }
    }
}
