/*
 * Serves the JS inbox calls through onInstance. It parses the payload, finds the SDK instance for
 * the payload's app in InstanceRegistry, and runs the call's block against InboxStore with the
 * payload's "data" object. Answers are JSON strings built by result() from the instance's own
 * account meta. Failures are logged and reject with INBOX_ERROR when a promise was given.
 */
package com.moengage.react.inbox

import clickhandling.MessageClickHandler
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import inbox.InboxStore
import logging.PluginLogging
import org.json.JSONArray
import org.json.JSONObject
import plugin.base.accountMetaToJson
import plugin.base.parseAccountMeta
import registry.InstanceRegistry
import sdk.SdkInstance

/**
 * The native module "MoEReactInbox": JS's calls to the inbox messages of an app, answered as
 * `{"accountMeta":{..},"data":{..}}`.
 */
class MoEReactInbox(reactContext: ReactApplicationContext) : NativeMoEngageInboxSpec(reactContext) {
    private val tag = "MoEReactInbox"
    /**
     * Read anew on each use from the module's React context.
     */
    private val context get() = reactApplicationContext

    override fun fetchAllMessages(payload: String, promise: Promise) = onInstance(payload, promise) { sdk, _ ->
        val messages = InboxStore.getMessages(context, sdk).map {
            JSONObject().put("id", it.id).put("campaignId", it.campaignId).put("action", it.action).put("isClicked", it.isClicked)
                .put("payload", JSONObject(it.payload))
        }
        promise.resolve(result(sdk, JSONObject().put("messages", JSONArray(messages))))
    }

    override fun getUnClickedCount(payload: String, promise: Promise) = onInstance(payload, promise) { sdk, _ ->
        promise.resolve(result(sdk, JSONObject().put("unClickedCount", InboxStore.getUnClickedCount(context, sdk))))
    }

    /** Handles a click on the message (id) as the inbox screen does. */
    override fun trackMessageClicked(payload: String) = onInstance(payload) { sdk, data ->
        val message = InboxStore.getMessages(context, sdk).find { it.id == data.getLong("id") } ?: return@onInstance
        // Reached only when a stored message has the given id; otherwise the call returns without
        // error.
        MessageClickHandler(sdk).handleClick(context, message)
    }

    override fun deleteMessage(payload: String) = onInstance(payload) { sdk, data ->
        InboxStore.deleteMessage(context, sdk, data.getLong("id"))
    }

    /** Runs [block] with the SDK instance of the payload's app and its data; a failure is logged and rejects [promise]. */
    private fun onInstance(payload: String, promise: Promise? = null, block: (SdkInstance, JSONObject) -> Unit) {
        try {
            PluginLogging.logger().print { "$tag $payload" }
            val json = JSONObject(payload)
            val appId = parseAccountMeta(json).appId
            // An app with no registered instance ends up in the catch like any other failure.
            val sdk = InstanceRegistry.getInstance(appId) ?: throw IllegalStateException("No SDK instance for $appId")
            // A payload without "data" gets an empty object, so the calls that read an id fail on
            // it.
            block(sdk, json.optJSONObject("data") ?: JSONObject())
        } catch (t: Throwable) {
            PluginLogging.logger().print(1, t) { "$tag $payload" }
            // Calls without a promise only log the failure.
            promise?.reject("INBOX_ERROR", t)
        }
    }

    /**
     * The account meta comes from the found SDK instance rather than from the payload.
     */
    private fun result(sdk: SdkInstance, data: JSONObject) =
        JSONObject().put("accountMeta", accountMetaToJson(sdk.instanceMeta.accountMeta)).put("data", data).toString()
}
