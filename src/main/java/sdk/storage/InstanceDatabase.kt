/*
 * Keeps one SQLiteOpenHelper per app id, created lazily by the synchronized get and held in a
 * static map. Its database, named after the app id at schema version 1, gets every module's tables
 * together in onCreate. get returns the helper's writable database on each call. preferences is
 * the key-value counterpart: a private SharedPreferences file with the same "moe_<appId>" name.
 */
package sdk.storage

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import sdk.SdkInstance

/**
 * An SDK instance's own SQLite database ("moe_<appId>"), with every module's tables.
 */
class InstanceDatabase private constructor(context: Context, appId: String) :
    SQLiteOpenHelper(context, "moe_$appId", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // This runs only when the database file does not exist yet; an existing database keeps the
        // tables it was created with.
        TABLES.forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private val TABLES = listOf(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, attributes TEXT NOT NULL, time INTEGER NOT NULL, session TEXT NOT NULL)",
            "CREATE TABLE inbox_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT NOT NULL, action TEXT NOT NULL, is_clicked INTEGER NOT NULL, payload TEXT NOT NULL)",
            "CREATE TABLE inapp_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, request_id TEXT NOT NULL, stats TEXT NOT NULL)",
            "CREATE TABLE test_inapp_meta (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT NOT NULL, attributes TEXT NOT NULL, expiry_time INTEGER NOT NULL)",
            "CREATE TABLE cards (card_id TEXT PRIMARY KEY, category TEXT NOT NULL, campaign TEXT NOT NULL, state TEXT NOT NULL, is_new INTEGER NOT NULL, changed INTEGER NOT NULL, deleted INTEGER NOT NULL)",
            "CREATE TABLE inapp_campaigns (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT NOT NULL, expiry_time INTEGER NOT NULL, campaign TEXT NOT NULL)",
            "CREATE TABLE test_inapp_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT NOT NULL, time INTEGER NOT NULL, data TEXT NOT NULL)",
            "CREATE TABLE test_inapp_batches (_id INTEGER PRIMARY KEY AUTOINCREMENT, batch_data TEXT NOT NULL, category TEXT NOT NULL)"
        )

        /**
         * Each app id maps to its helper and the application context that helper was built with.
         */
        private val helpers = HashMap<String, Pair<Context, InstanceDatabase>>()

        /**
         * The open database of the instance, one helper per app id for the running application.
         */
        @Synchronized
        fun get(context: Context, sdkInstance: SdkInstance): SQLiteDatabase {
            val appContext = context.applicationContext
            val appId = sdkInstance.instanceMeta.appId
            val cached = helpers[appId]
            // A cached helper is reused only for the very same application context object. Any
            // other context builds a new helper that replaces the cached one.
            val helper = if (cached != null && cached.first === appContext) cached.second
            else InstanceDatabase(appContext, appId).also { helpers[appId] = appContext to it }
            // The first call opens the database, creating the file and running onCreate when it is
            // missing.
            return helper.writableDatabase
        }
    }
}

/**
 * The instance's small key-values.
 */
fun preferences(context: Context, sdkInstance: SdkInstance): SharedPreferences =
    context.getSharedPreferences("moe_${sdkInstance.instanceMeta.appId}", Context.MODE_PRIVATE)
