/*
 * Stores one SDK instance's cards in the cards table of its database and keeps them in step with
 * the data server through two calls. pullChanges fetches the server's cards, meta and enabled
 * flag, writes the flag and meta to preferences, then upserts and prunes rows in one transaction.
 * pushChanges collects the rows flagged changed or deleted, posts them, and on success calls
 * clearChanges to drop the deletions and reset the flags. The local edits (updateCardState,
 * setDelivered, deleteCard) only set columns, so they reach the server only on the next push.
 * getCards rebuilds CardCampaign objects from the stored JSON and columns for display.
 */
package cards.internal

import android.content.ContentValues
import android.content.Context
import cards.core.TemplateParser
import cards.core.campaignStateToJson
import cards.core.parseCampaignState
import cards.entity.CardCampaign
import cards.entity.DisplayRules
import cards.entity.Timing
import cards.model.CampaignState
import cards.model.Showtime
import cards.model.Template
import entity.CardsMeta
import network.RequestBuilder
import network.RequestType
import network.Response
import network.RestClient
import org.json.JSONArray
import org.json.JSONObject
import sdk.SdkInstance
import sdk.storage.InstanceDatabase
import sdk.storage.preferences
import utils.TimeUtils

/**
 * An instance's cards in its database (each card as the server sent it, with its state here) and
 * the meta and status of the last sync, kept in step with the data server.
 */
internal class CardsStore(private val context: Context, private val sdkInstance: SdkInstance) {
    /**
     * Prefix for every log line this class writes.
     */
    private val tag = "CardsCore_2.3.2_CardsStore"
    /**
     * Looked up on each access instead of held, so each use goes through InstanceDatabase.get for
     * this instance.
     */
    private val database get() = InstanceDatabase.get(context, sdkInstance)
    private val preferences get() = preferences(context, sdkInstance)

    /** Every stored card whose template parses, those deleted here but not yet on the server included. */
    fun getCards(): List<CardCampaign> {
        val cards = mutableListOf<CardCampaign>()
        // Sorted by rowid, the order the rows were inserted in.
        database.query("cards", null, null, null, null, null, "rowid").use { cursor ->
            while (cursor.moveToNext()) {
                // The campaign column holds the card JSON as pullChanges stored it, without its
                // state key; the state lives in its own column.
                val json = JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("campaign")))
                // A card whose template TemplateParser cannot parse is skipped rather than failing
                // the read; its row stays in the table.
                val template = TemplateParser(json.getJSONObject("template"), sdkInstance.logger).parse() ?: continue
                // The state column holds JSON written by campaignStateToJson in pullChanges or
                // updateCardState.
                val state = parseCampaignState(JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("state"))))
                val rules = json.optJSONObject("display_rules") ?: JSONObject()
                val showtime = rules.optJSONObject("showtime") ?: JSONObject()
                // -1 means no delay, whether the timing object or its delay key is missing. With
                // delay 3600 and firstSeen 1000, the expiry below is 4600; with either at -1, the
                // server's expires_at is used, or -1 when that is absent.
                val delay = json.optJSONObject("timing")?.optLong("delay", -1L) ?: -1L
                // A card with a delay expires that long after it was first seen.
                val expiresAt = if (delay != -1L && state.firstSeen != -1L) state.firstSeen + delay
                else json.optLong("expires_at", -1L)
                cards.add(
                    CardCampaign(
                        json.getString("card_id"),
                        cursor.getString(cursor.getColumnIndexOrThrow("category")),
                        template,
                        DisplayRules(
                            rules.optLong("max_show_count", -1L),
                            Showtime(showtime.optString("start_time", ""), showtime.optString("end_time", ""))
                        ),
                        state,
                        expiresAt,
                        cursor.getInt(cursor.getColumnIndexOrThrow("is_new")) == 1,
                        Timing(delay),
                        cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) == 1
                    )
                )
            }
        }
        return cards
    }

    /** The card ids with each card as last pulled, those deleted here left out, to tell whether a sync changed anything. */
    fun getSynced(): Map<String, String> {
        val synced = HashMap<String, String>()
        // Rows with deleted = 1 are left out, so a card deleted here counts as absent both for
        // change detection and for the pruning in pullChanges.
        database.query("cards", arrayOf("card_id", "campaign"), "deleted = ?", arrayOf("0"), null, null, null).use { cursor ->
            while (cursor.moveToNext()) synced[cursor.getString(0)] = cursor.getString(1)
        }
        return synced
    }

    /** The categories and "All" flag of the last sync, or null before the first. */
    fun getMeta(): CardsMeta? {
        // Returns null when nothing is stored yet; the stored text is the server's meta object, so
        // a missing categories or all_category_enabled key throws JSONException.
        val json = JSONObject(preferences.getString("cards_meta", null) ?: return null)
        val categories = json.getJSONArray("categories")
        return CardsMeta(
            json.getBoolean("all_category_enabled"),
            List(categories.length()) { categories.getString(it) }
        )
    }

    /** Whether the last sync found cards enabled for the account (false before the first). */
    fun isEnabled(): Boolean = preferences.getBoolean("cards_enabled", false)

    /** Stores the card's new state and marks it to be sent with the next push. */
    fun updateCardState(cardId: String, state: CampaignState, template: Template, campaignId: String) {
        // changed = 1 puts this row in the next pushChanges query until a successful push clears
        // it.
        val values = ContentValues().apply {
            put("state", campaignStateToJson(state).toString())
            put("changed", 1)
        }
        // Matches by card_id; an unknown id updates no rows and raises no error.
        database.update("cards", values, "card_id = ?", arrayOf(cardId))
    }

    /** Sets whether the card still counts as new, that is not yet delivered. */
    fun setDelivered(cardId: String, isNew: Boolean) {
        // is_new is 1 only from the insert in pullChanges; later pulls update just category and
        // campaign, so this value survives them.
        database.update("cards", ContentValues().apply { put("is_new", if (isNew) 1 else 0) }, "card_id = ?", arrayOf(cardId))
    }

    /** Marks the card deleted here; the next push deletes it on the server. */
    fun deleteCard(cardId: String) {
        // The row stays so pushChanges can report it. getSynced and the pruning in pullChanges
        // skip it, while getCards still returns it with its deleted flag set.
        database.update("cards", ContentValues().apply { put("deleted", 1) }, "card_id = ?", arrayOf(cardId))
    }

    /** Forgets the changes not yet sent: the cards deleted here go, the changed marks are cleared. */
    fun clearChanges() {
        // Deleted rows are removed first, so the update below resets the changed flag only on the
        // cards that remain.
        database.delete("cards", "deleted = ?", arrayOf("1"))
        // A null where clause updates every row.
        database.update("cards", ContentValues().apply { put("changed", 0) }, null, null)
    }

    /** Sends the changed states and the deletions to the data server; once it takes them they are cleared. */
    fun pushChanges() {
        val updated = JSONArray()
        val deleted = JSONArray()
        // A row both changed and deleted is sent only in the deleted list, by the check below.
        database.query("cards", arrayOf("card_id", "state", "deleted"), "changed = ? OR deleted = ?", arrayOf("1", "1"), null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                // Index 2 is the deleted column, the third column of the projection.
                if (cursor.getInt(2) == 1) deleted.put(cursor.getString(0))
                else updated.put(JSONObject().put("card_id", cursor.getString(0)).put("state", JSONObject(cursor.getString(1))))
            }
        }
        // With nothing pending, no request is sent.
        if (updated.length() == 0 && deleted.length() == 0) return
        val response = request("/v1/cards/changes", RequestType.POST, JSONObject().put("updated", updated).put("deleted", deleted))
        sdkInstance.logger.log { "$tag pushChanges() : ${response.statusCode}" }
        // On failure the flags stay set, so the same changes are sent again on the next push.
        if (response.isSuccessful) clearChanges()
    }

    /**
     * Takes the user's cards, meta and status from the data server: new cards are added as new and
     * received now, the ones known here keep their state, and those the server no longer has are removed.
     */
    fun pullChanges() {
        val response = request("/v1/cards", RequestType.GET, null)
        sdkInstance.logger.log { "$tag pullChanges() : ${response.statusCode}" }
        // A failed request leaves both the preferences and the table untouched.
        if (!response.isSuccessful) return
        val body = JSONObject(response.body)
        // The flag and meta are saved before the cards are processed, so they are kept even if the
        // card loop throws; apply updates memory at once and writes to disk in the background.
        preferences.edit()
            .putBoolean("cards_enabled", body.getBoolean("enabled"))
            .putString("cards_meta", body.getJSONObject("meta").toString())
            .apply()
        val serverCards = body.getJSONArray("cards")
        val ids = HashSet<String>()
        // Fetched once so that beginTransaction, every write and endTransaction use the same
        // database object, since the property looks it up again on each read.
        val db = database
        db.beginTransaction()
        try {
            for (i in 0 until serverCards.length()) {
                val card = serverCards.getJSONObject(i)
                val id = card.getString("card_id")
                ids.add(id)
                // The state the server holds is taken only by a card new here; the stored card keeps none.
                val state = card.remove("state") as JSONObject?
                val values = ContentValues().apply {
                    // Category and the state-less JSON are the only columns an existing row gets
                    // here, so its state, is_new, changed and deleted flags stay as they were.
                    put("category", card.getString("category"))
                    put("campaign", card.toString())
                }
                // update returns the number of rows it matched; 0 means the card is new here, so
                // it is inserted instead.
                if (db.update("cards", values, "card_id = ?", arrayOf(id)) == 0) {
                    values.put("card_id", id)
                    // The server's state is kept, but a firstReceived of -1 is set to the current
                    // time in seconds; a server state with firstReceived 500 keeps 500.
                    val received = parseCampaignState(state).apply { if (firstReceived == -1L) firstReceived = TimeUtils.currentSeconds() }
                    values.put("state", campaignStateToJson(received).toString())
                    values.put("is_new", 1)
                    // A newly inserted card starts with nothing to push.
                    values.put("changed", 0)
                    values.put("deleted", 0)
                    db.insert("cards", null, values)
                }
            }
            (getSynced().keys - ids).forEach { db.delete("cards", "card_id = ?", arrayOf(it)) }
            // Without this, endTransaction rolls back every insert, update and delete, for example
            // when a JSONException is thrown partway through the loop.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Each call goes to the instance's URI for the path, with the app id as the appId header; a
     * null body is passed to setRequestBody as it is.
     */
    private fun request(path: String, type: RequestType, body: JSONObject?): Response = RestClient.execute(
        RequestBuilder(RestClient.uri(context, path, sdkInstance), type)
            .addHeader("appId", sdkInstance.instanceMeta.appId)
            .setRequestBody(body)
            .build()
    )
}
