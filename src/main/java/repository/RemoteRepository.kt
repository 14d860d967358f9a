/*
 * Sends the core's requests to the data server through the private post helper. post builds a POST
 * with the appId header and a JSON body, and it turns anything thrown into a Response(-1, "").
 * Every call blocks the calling thread until the answer or the error. Only fetchAuthorities reads
 * the body; the other calls look only at isSuccessful.
 */
package repository

import android.content.Context
import app.push.token.PushBaseHandler
import entity.Authority
import network.RequestBuilder
import network.RequestType
import network.Response
import network.RestClient
import org.json.JSONArray
import org.json.JSONObject
import sdk.SdkInstance
import sdk.storage.preferences
import user.UserDeletionData

/**
 * The core's calls to the data server, each answered synchronously.
 */
class RemoteRepository(private val context: Context, private val sdkInstance: SdkInstance) {
    /**
     * The app id is read once, at construction, and is used for the header and the deletion
     * result.
     */
    private val appId = sdkInstance.instanceMeta.appId

    /** The server's authorities for this app, or null when it does not answer. */
    fun fetchAuthorities(blockedAuthorities: List<String>): List<Authority>? {
        val response = post("/v1/authorities", JSONObject().put("blocked", JSONArray(blockedAuthorities)))
        if (!response.isSuccessful) return null
        // A successful answer must be an object holding an "authorities" array of strings; any
        // other shape throws JSONException from this method, since only post catches.
        val array = JSONObject(response.body).getJSONArray("authorities")
        // Every authority from the server starts out unblocked.
        return (0 until array.length()).map { Authority(array.getString(it), false) }
    }

    /** Deletes the current user on the server; the result says whether the server did. */
    fun deleteUser(): UserDeletionData {
        val uniqueId = AccountRepository(sdkInstance).getUserRepository().getUniqueId(context)
        // With no user the unique id is null, and JSONObject.put with a null value leaves the key
        // out of the body.
        val response = post("/v1/user/delete", JSONObject().put("uniqueId", uniqueId))
        return UserDeletionData(appId, response.isSuccessful)
    }

    /** Sends tracked events, stamped with the current user, with the user's attributes and the push token; true when the server took them. */
    fun reportEvents(events: JSONArray): Boolean {
        val users = AccountRepository(sdkInstance).getUserRepository()
        // A missing unique id is sent as "" rather than left out. A missing push token removes the
        // "pushToken" key, because put with null removes it.
        val body = JSONObject().put("uniqueId", users.getUniqueId(context) ?: "").put("events", events)
            .put("attributes", users.getUserAttributes(context))
            .put("pushToken", preferences(context, sdkInstance).getString(PushBaseHandler.TOKEN_KEY, null))
        return post("/v1/report", body).isSuccessful
    }

    /** Asks the server to drop what this device sent without a user. */
    fun clearData() {
        // The answer is ignored.
        post("/v1/device/clear", JSONObject())
    }

    private fun post(path: String, body: JSONObject): Response = try {
        // Only the authorities request passes null instead of the instance to RestClient.uri.
        RestClient.execute(
            RequestBuilder(RestClient.uri(context, path, sdkInstance.takeIf { path != "/v1/authorities" }), RequestType.POST)
                .addHeader("appId", appId)
                .setRequestBody(body)
                .build()
        )
    } catch (t: Throwable) {
        // The error is logged at level 1 with the path, and the call still returns a Response.
        sdkInstance.logger.log(1, t) { "Core_RemoteRepository post() : $path" }
        Response(-1, "")
    }
}
