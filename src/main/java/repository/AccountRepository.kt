package repository

import android.content.Context
import org.json.JSONObject
import sdk.SdkInstance
import sdk.storage.preferences

/**
 * The account's user-facing repositories.
 */
class AccountRepository(private val sdkInstance: SdkInstance) {
    fun getUserRepository() = UserRepository(sdkInstance)
}

/**
 * The current user's attributes; the unique id attribute identifies a registered user.
 */
class UserRepository(private val sdkInstance: SdkInstance) {

    /** Stores (or replaces) one attribute of the current user. */
    fun setUserAttribute(context: Context, name: String, value: Any) {
        val preferences = preferences(context, sdkInstance)
        val attributes = getUserAttributes(context).put(name, value)
        preferences.edit().putString(USER_ATTRIBUTES, attributes.toString()).apply()
    }

    /** The current user's attributes. */
    fun getUserAttributes(context: Context): JSONObject =
        JSONObject(preferences(context, sdkInstance).getString(USER_ATTRIBUTES, "{}")!!)

    /** The current user's unique id, null for an anonymous user. */
    fun getUniqueId(context: Context): String? = getUserAttributes(context).optString(UNIQUE_ID).ifEmpty { null }

    /** Logs the user out: the user's attributes, the unique id among them, are removed. */
    fun logout(context: Context) {
        sdkInstance.logger.log { "Core_UserRepository logout() : " }
        preferences(context, sdkInstance).edit().remove(USER_ATTRIBUTES).apply()
    }

    companion object {
        const val UNIQUE_ID = "USER_ATTRIBUTE_UNIQUE_ID"
        internal const val USER_ATTRIBUTES = "user_attributes"
    }
}
