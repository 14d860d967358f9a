package cameraimpl

/**
 * The quirks of this device.
 */
class QuirkSet(private val quirks: List<DeviceQuirk>) {
    /** Returns the quirks that are of [type], in order. */
    fun <T : DeviceQuirk> getAll(type: Class<T>): List<T> = quirks.filterIsInstance(type)
}
