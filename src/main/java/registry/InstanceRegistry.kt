package registry

import sdk.SdkInstance

/**
 * The initialised SDK instances by app id; the first one added is the default instance.
 */
object InstanceRegistry {
    internal val instances = LinkedHashMap<String, SdkInstance>()
    internal var defaultInstance: SdkInstance? = null

    @Synchronized
    fun getInstance(appId: String): SdkInstance? = instances[appId]

    @Synchronized
    fun getDefaultInstance(): SdkInstance? = defaultInstance

    @Synchronized
    fun getAllInstances(): Map<String, SdkInstance> = LinkedHashMap(instances)

    /**
     * Adds the instance unless its app id has one already; false when it was not added.
     */
    @Synchronized
    fun addInstance(sdkInstance: SdkInstance): Boolean {
        val appId = sdkInstance.instanceMeta.appId
        if (instances.containsKey(appId)) return false
        instances[appId] = sdkInstance
        if (defaultInstance == null) defaultInstance = sdkInstance
        return true
    }
}
