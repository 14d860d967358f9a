package plugin.base

import java.util.concurrent.ConcurrentHashMap
import model.IntegrationInstance

/**
 * Reads take no lock, the maps being concurrent. On a miss, the class lock is taken and the map
 * is rechecked, so racing callers get one instance.
 */
object InstanceRegistry {
    private val sdkInstances: MutableMap<String, CardFragment> = ConcurrentHashMap()
    private val integrationInstances: MutableMap<String, IntegrationInstance> = ConcurrentHashMap()

    /**
     * Returns all of the SDK instances.
     */
    fun getSdkInstances() = sdkInstances

    /**
     * Returns the SDK instance identified by the given instance id, or creates a new one if not exists.
     */
    fun getSdkInstance(instanceId: String): CardFragment {
        val sdkInstances = sdkInstances
        val instance = sdkInstances[instanceId]
        if (instance != null) return instance
        synchronized(InstanceRegistry::class.java) {
            val cached = sdkInstances[instanceId] ?: CardFragment()
            sdkInstances[instanceId] = cached
            return cached
        }
    }

    fun getIntegrationInstances() = integrationInstances

    fun getIntegrationInstance(instanceId: String): IntegrationInstance {
        val integrationInstances = integrationInstances
        val instance = integrationInstances[instanceId]
        if (instance != null) return instance
        synchronized(InstanceRegistry::class.java) {
            // Uses the same lock as getSdkInstance, so creation in both maps is serialised
            // together.
            val cached = integrationInstances[instanceId] ?: IntegrationInstance.create()
            integrationInstances[instanceId] = cached
            return cached
        }
    }
}
