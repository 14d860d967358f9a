/*
 * Extends the Material TabLayout so that, before each measure pass, every tab view in the first
 * child gets a minimum width derived from the display width and the tab count; errors while
 * resizing are only logged.
 */
package com.moengage.cards.ui.widgets

import logging.Logger
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.annotation.Keep
import com.google.android.material.tabs.TabLayout

@Keep
class MoETabLayout : TabLayout {
    private val tag = "CardsUI_2.4.2_MoETabLayout"

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    // Gives every tab an equal share of the screen width as its minimum width.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            val slidingTabStrip = getChildAt(0) as ViewGroup
            val tabCount = slidingTabStrip.childCount

            // Skipping an empty strip avoids dividing by zero below.
            if (tabCount != 0) {
                val screenWidth = context.resources.displayMetrics.widthPixels
                // Integer division, e.g. 1080 px over 4 tabs gives 270 px each, and over 7 tabs
                // gives 154 px with the remainder dropped.
                val expectedTabWidth = screenWidth / tabCount

                for (tabPosition in 0 until tabCount) {
                    val tab = slidingTabStrip.getChildAt(tabPosition)
                    tab.minimumWidth = expectedTabWidth
                }
            }
        } catch (e: Exception) {
            Logger.print(1, e) { "$tag onMeasure() : " }
        }
        // Sits outside the try block so the view is still measured when resizing throws.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
