// Stand-in for the SDK's data server: a small HTTP server on this machine that keeps what it is sent in memory.
package dataserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the paths the SDK's remote calls use, answering from what it has been sent and given.
 * Every request carries the app id in its `appId` header. A path in [refused] answers 500.
 */
object DataServer {
    private var server: HttpServer? = null

    /** Paths that answer 500 until removed. */
    val refused: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    /** Every request received, as "METHOD path", oldest first. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** The body last received on each path. */
    val bodies: MutableMap<String, JSONObject> = java.util.Collections.synchronizedMap(HashMap())

    /** The authorities handed to the SDK, less those it reports blocked: its own from its start, then any added. */
    val authorities: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** This server's own authority (host:port), once started. */
    private var ownAuthority: String? = null

    /**
     * What was reported of each user, by app id and then by the user's unique id ("" for none):
     * `{"events":[..],"attributes":{..},"pushToken":..}`, the events added up, the rest the latest.
     */
    val users = HashMap<String, MutableMap<String, JSONObject>>()

    /** A user's cards: whether cards are enabled for the account, whether it shows an "All" category, the cards by id. */
    class CardsAccount {
        var enabled = true
        var allCategoryEnabled = false
        val cards = LinkedHashMap<String, JSONObject>()
    }

    private val cardsAccounts = HashMap<String, CardsAccount>()

    /** The cards account of [appId]'s user, made on first use. */
    @Synchronized
    fun cardsAccount(appId: String): CardsAccount = cardsAccounts.getOrPut(appId) { CardsAccount() }

    /** Puts [card] (a card's JSON with its card_id) in [category] for [appId]'s user. */
    @Synchronized
    fun putCard(appId: String, category: String, card: JSONObject) {
        cardsAccount(appId).cards[card.getString("card_id")] = card.put("category", category)
    }

    /**
     * An account's in-app campaigns (each with its meta and payload), highest priority first, the delay in
     * seconds between two in-apps, and its test session (campaignId, attributes, expiryTime in epoch millis),
     * handed out until it expires.
     */
    class InAppAccount {
        var globalDelay = 0L
        val campaigns = ArrayList<JSONObject>()
        var testSession: JSONObject? = null
    }

    private val inAppAccounts = HashMap<String, InAppAccount>()

    /** The in-app account of [appId], made on first use. */
    @Synchronized
    fun inAppAccount(appId: String): InAppAccount = inAppAccounts.getOrPut(appId) { InAppAccount() }

    /**
     * Starts the server on the address of [url] (the app's data_server_url setting) unless it runs.
     */
    @Synchronized
    fun start(url: String) {
        if (server != null) return
        val address = URI(url)
        server = HttpServer.create(InetSocketAddress(address.host, address.port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        ownAuthority = address.authority.also { authorities.add(it) }
    }

    /** In-app delivery stats received, by app id, then by request id. */
    private val statsByApp = HashMap<String, LinkedHashMap<String, JSONObject>>()

    /** The in-app stats batches received for [appId], in the order they first came. */
    @Synchronized
    fun inAppStats(appId: String): List<JSONObject> = statsByApp[appId]?.values?.toList() ?: emptyList()

    /** Test in-app batches received, by app id, then by batch id. */
    private val testBatchesByApp = HashMap<String, LinkedHashMap<Long, JSONObject>>()

    /** The test in-app batches received for [appId], in the order they first came. */
    @Synchronized
    fun testInAppBatches(appId: String): List<JSONObject> = testBatchesByApp[appId]?.values?.toList() ?: emptyList()

    /** Forgets everything it was sent and given, keeping its own authority. */
    @Synchronized
    fun reset() {
        refused.clear()
        received.clear()
        bodies.clear()
        authorities.clear()
        ownAuthority?.let { authorities.add(it) }
        users.clear()
        statsByApp.clear()
        cardsAccounts.clear()
        testBatchesByApp.clear()
        inAppAccounts.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.bufferedReader().readText()
        val appId = exchange.requestHeaders.getFirst("appId") ?: ""
        received.add("${exchange.requestMethod} $path")
        val (code, answer) = try {
            if (path in refused) 500 to JSONObject().put("error", "refused")
            else route(path, appId, (if (body.isBlank()) JSONObject() else JSONObject(body)).also { bodies[path] = it })
        } catch (t: Throwable) {
            400 to JSONObject().put("error", t.toString())
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(path: String, appId: String, body: JSONObject): Pair<Int, Any> = when (path) {
        "/v1/authorities" -> {
            val blocked = body.getJSONArray("blocked").let { array -> (0 until array.length()).map { array.getString(it) } }
            200 to JSONObject().put("authorities", JSONArray(authorities.filter { it !in blocked }))
        }
        "/v1/report" -> {
            val user = users.getOrPut(appId) { HashMap() }.getOrPut(body.getString("uniqueId")) { JSONObject().put("events", JSONArray()) }
            body.getJSONArray("events").let { array -> (0 until array.length()).forEach { user.getJSONArray("events").put(array.get(it)) } }
            user.put("attributes", body.getJSONObject("attributes")).put("pushToken", body.opt("pushToken"))
            200 to JSONObject()
        }
        "/v1/user/delete" -> {
            if (users[appId]?.remove(body.optString("uniqueId")) != null) 200 to JSONObject().put("deleted", true)
            else 404 to JSONObject().put("deleted", false)
        }
        "/v1/device/clear" -> {
            users[appId]?.remove("")
            200 to JSONObject()
        }
        "/v1/inapp/stats" -> {
            val batches = statsByApp.getOrPut(appId) { LinkedHashMap() }
            batches[body.getString("request_id")] = body.getJSONObject("stats")
            200 to JSONObject().put("batches", batches.size)
        }
        // the user's cards, with the categories they fall in, in the order they were put
        "/v1/cards" -> cardsAccount(appId).let { account ->
            val categories = account.cards.values.map { it.getString("category") }.distinct()
            200 to JSONObject()
                .put("enabled", account.enabled)
                .put("meta", JSONObject().put("categories", JSONArray(categories)).put("all_category_enabled", account.allCategoryEnabled))
                .put("cards", JSONArray(account.cards.values))
        }
        // the states changed and the cards deleted on the device
        "/v1/cards/changes" -> cardsAccount(appId).let { account ->
            val deleted = body.getJSONArray("deleted")
            for (i in 0 until deleted.length()) account.cards.remove(deleted.getString(i))
            val updated = body.getJSONArray("updated")
            for (i in 0 until updated.length()) {
                val change = updated.getJSONObject(i)
                account.cards[change.getString("card_id")]?.put("state", change.getJSONObject("state"))
            }
            200 to JSONObject().put("result", "ok")
        }
        "/v1/inapp/test" -> {
            val batches = testBatchesByApp.getOrPut(appId) { LinkedHashMap() }
            batches[body.getLong("batch_id")] = body.getJSONObject("batch")
            200 to JSONObject().put("batches", batches.size)
        }
        "/v1/inapp/meta" -> inAppAccount(appId).let { account ->
            200 to JSONObject().put("global_delay", account.globalDelay).put("campaigns", JSONArray(account.campaigns))
                .put("test_session", account.testSession?.takeIf { it.getLong("expiryTime") > System.currentTimeMillis() })
        }
        else -> 404 to JSONObject().put("error", "unknown path $path")
    }
}
