/*
 * Collects writers keyed by class in registration order and turns them into a DataEncoder that
 * serialises a value to a JSON string.
 */
package jsonencoders

import encoders.DataEncoder
import org.json.JSONObject

/**
 * Builds a [DataEncoder] that writes each registered type as a JSON object.
 */
class JsonEncoderBuilder {
    /**
     * Order matters: build picks the first registered class the value is an instance of, so a
     * supertype registered before a subtype wins.
     */
    private val writers = LinkedHashMap<Class<*>, (Any, JSONObject) -> Unit>()

    /** Registers [writer], which puts the fields of a [type] into a JSON object. */
    fun <T : Any> registerEncoder(type: Class<T>, writer: (T, JSONObject) -> Unit): JsonEncoderBuilder = apply {
        // Registering the same class again replaces its writer but keeps its original place in the
        // order.
        @Suppress("UNCHECKED_CAST")
        writers[type] = writer as (Any, JSONObject) -> Unit
    }

    /** Lets [config] register its writers on this builder. */
    fun configureWith(config: EncoderConfig): JsonEncoderBuilder = apply { config.configure(this) }

    /** Returns an encoder of the types registered so far. */
    fun build(): DataEncoder {
        // This is a snapshot, so writers registered after build do not change the returned
        // encoder.
        val registered = LinkedHashMap(writers)
        return DataEncoder { value ->
            val writer = registered.entries.firstOrNull { it.key.isInstance(value) }?.value
                ?: throw IllegalArgumentException("No JSON encoder for ${value.javaClass.name}")
            // Each writer fills a fresh object; a writer that puts name "a" yields the text
            // {"name":"a"}.
            JSONObject().also { writer(value, it) }.toString()
        }
    }
}

/**
 * A set of writers to register on a [JsonEncoderBuilder].
 */
fun interface EncoderConfig {
    /** Registers the writers on [builder]. */
    fun configure(builder: JsonEncoderBuilder)
}
