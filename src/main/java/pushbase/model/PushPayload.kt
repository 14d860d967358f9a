package pushbase.model

import android.os.Bundle

/**
 * A received push message: the extras its data came in.
 */
class PushPayload(val extras: Bundle)
