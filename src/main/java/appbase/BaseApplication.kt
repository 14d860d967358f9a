package appbase

import android.app.Application

/**
 * The base of the app's Application.
 */
open class BaseApplication : Application()
