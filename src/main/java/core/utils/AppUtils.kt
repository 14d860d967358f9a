package core.utils

import config.DefaultFlags
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** The app's state now: whether it is in the foreground. */
fun appStateJson(): JSONObject = JSONObject().put("foreground", !DefaultFlags.isUserNotOnApp())

/** The epoch millis of an ISO-8601 UTC time, e.g. 2024-05-01T10:15:30.000Z. */
fun String.utcToEpochMillis(): Long =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .parse(this)!!.time
