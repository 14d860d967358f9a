package app.inapp.res

import com.prinovan.consumer.R

/**
 * The in-app animation resources.
 */
object Animations {
    /** Fades a media controller in. */
    val show: Int = R.anim.moe_media_controller_show

    /** Fades a media controller out. */
    val hide: Int = R.anim.moe_media_controller_hide
}
