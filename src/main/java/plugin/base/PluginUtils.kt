/*
 * Converts between SDK data objects, Android Bundles and org.json objects. The serializers build
 * JSONObjects with fixed key names, often pairing an accountMeta object that holds appId with a
 * data object. The parsers read required keys with getString or getJSONObject, which throw
 * JSONException when a key is missing. The functions keep no state, and several reuse
 * accountMetaToJson, mapToJson and bundleToJson.
 */
package plugin.base

import account.AccountMeta
import android.os.Bundle
import events.TokenEvent
import integration.IntegrationMeta
import java.util.Locale
import json.JsonBuilder
import logging.Logger
import model.PermissionResult
import model.PushPayload
import navigation.NavigationAction
import org.json.JSONObject
import user.UserDeletionData

/**
 * Returns the json representation of [UserDeletionData]
 */
fun userDeletionToJson(userDeletionData: UserDeletionData): JSONObject {
    return JsonBuilder()
        .putJsonObject("accountMeta", accountMetaToJson(userDeletionData.accountMeta))
        .putJsonObject(
            "data",
            JSONObject()
                .put("isUserDeletionSuccess", userDeletionData.isUserDeletionSuccess)
        )
        .build()
}

/**
 * Returns the json representation of [AccountMeta]
 */
fun accountMetaToJson(accountMeta: AccountMeta) =
    JSONObject().apply {
        put("appId", accountMeta.appId)
    }

/**
 * Returns the json representation of the token event
 */
fun tokenEventToJson(tokenEvent: TokenEvent) =
    JsonBuilder()
        .putString("platform", "android")
        .putString("token", tokenEvent.pushToken.token)
        .putString("pushService", tokenEvent.pushToken.pushService.toString())
        .build()

/**
 * Returns the integrationMeta from a JSONObject, or null if it has none.
 */
fun integrationMetaFromJson(jsonObject: JSONObject) = when (
    jsonObject.has("integrationMeta")
) {
    // Inside integrationMeta, both type and version are required; a missing one throws
    // JSONException instead of returning null.
    true -> jsonObject.getJSONObject("integrationMeta").run {
        val type = this.getString("type")
        val version = this.getString("version")
        IntegrationMeta(type, version)
    }

    false -> null
}

/**
 * Returns the json representation of [NavigationAction]
 */
fun navigationActionToJson(navigationAction: NavigationAction) =
    JsonBuilder()
        .putString("type", navigationAction.navigationType)
        .putString("value", navigationAction.navigationValue)
        .let { builder ->
            when (val keyValuePair = navigationAction.keyValuePair) {
                // A null key-value bundle still yields an empty kvPair object, so the kvPair key
                // is always present.
                null -> builder.putJsonObject("kvPair", JSONObject())
                else -> builder.putJsonObject("kvPair", keyValuePair.bundleToJson())
            }
        }
        .build()

/**
 * Returns the in-app position named in the data of the provided nudge payload.
 */
fun getInAppPosition(nudgePayload: JSONObject) =
    InAppPositionMapping.getPositionMap()[nudgePayload.getJSONObject("data").getString("position")]
        ?: throw UnsupportedOperationException("Unsupported InApp Position")

/**
 * Parses [AccountMeta] from the accountMeta of the provided JSONObject.
 */
fun parseAccountMeta(jsonObject: JSONObject) = jsonObject.getJSONObject("accountMeta")
    .getString("appId")
    .let { appId -> AccountMeta(appId) }

/**
 * Extension function that converts JSONObject to map.
 */
fun JSONObject.jsonToMap(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    // Each value is read through getString, so numbers and booleans come back in their text form.
    this.keys().forEach {
        map[it] = this.getString(it)
    }
    return map.toMap()
}

fun mapToJson(map: Map<String, Any?>?) = when (map) {
    // A null map gives an empty object; a null value inside the map leaves its key out, since
    // JSONObject.put with null removes the mapping.
    null -> JSONObject()
    else -> JSONObject().apply {
        map.entries.forEach { put(it.key, it.value) }
    }
}

fun Bundle.bundleToJson(): JSONObject {
    val json = JSONObject()
    this.keySet().forEach { key ->
        try {
            // A value that JSONObject rejects, such as a non-finite Double, is logged, and its key
            // is skipped instead of aborting the whole conversion.
            json.put(key, this.get(key))
        } catch (e: Exception) {
            Logger.print(1, e) { "Utils bundleToJson() : " }
        }
    }
    return json
}

/**
 * Returns the value mapped to [key], or [key] itself when it has no mapping.
 */
fun resolveMappedName(key: String, mapper: Map<String, String>): String {
    return mapper[key] ?: key
}

/**
 * The type is lowercased with Locale.ROOT so the text does not vary with the device locale, for
 * example under Turkish dotted and dotless i rules.
 */
fun permissionResultToJson(result: PermissionResult) =
    JsonBuilder()
        .putString("platform", "android")
        .putString("type", result.type.toString().lowercase(Locale.ROOT))
        .putBoolean("isGranted", result.isGranted)
        .build()

/**
 * Moves isDefaultAction, clickedAction and selfHandledPushRedirection out of the payload into data.
 */
fun pushPayloadToJson(pushPayload: PushPayload) =
    JSONObject().apply {
        put("accountMeta", accountMetaToJson(pushPayload.accountMeta))
        put(
            "data",
            JSONObject().apply {
                put("platform", "android")
                val payload = mapToJson(pushPayload.payload)
                // Each of the three flags is copied up only if present, then removed so the nested
                // payload does not repeat it; absent flags are simply omitted.
                if (payload.has("isDefaultAction")) {
                    // getBoolean also accepts the strings "true" and "false"; any other type
                    // throws JSONException out of this function.
                    put("isDefaultAction", payload.getBoolean("isDefaultAction"))
                    payload.remove("isDefaultAction")
                }
                if (payload.has("clickedAction")) {
                    // getJSONObject throws unless the stored value is already a JSONObject, so
                    // clickedAction must arrive in that form in the payload map.
                    put("clickedAction", payload.getJSONObject("clickedAction"))
                    payload.remove("clickedAction")
                }
                if (payload.has("selfHandledPushRedirection")) {
                    put(
                        "selfHandledPushRedirection",
                        payload.getBoolean("selfHandledPushRedirection")
                    )
                    payload.remove("selfHandledPushRedirection")
                }

                // Put last, after the removals, so the nested payload carries only the remaining
                // keys.
                put("payload", payload)
            }
        )
    }
