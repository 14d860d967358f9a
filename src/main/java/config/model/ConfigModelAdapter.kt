/*
 * Gives the encoder config that turns a ConfigModel into a JSON object by reading its getters.
 */
package config.model

import jsonencoders.EncoderConfig

/**
 * How a [ConfigModel] is written as JSON.
 */
object ConfigModelAdapter {
    /** Writes the model's five fields under their names. */
    @JvmField
    val CONFIG = EncoderConfig { builder ->
        builder.registerEncoder(ConfigModel::class.java) { model, json ->
            json.put("title", model.title)
            // org.json's put removes the key for a null value, so a null subtitle, url or payload
            // leaves its key out.
            json.put("subtitle", model.subtitle)
            json.put("url", model.url)
            json.put("timestamp", model.timestamp)
            json.put("payload", model.payload)
        }
    }
}
