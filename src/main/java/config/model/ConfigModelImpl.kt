/*
 * Holds a ConfigModel's values in private fields that the getters return, with no other logic.
 * Instances come only from the nested Builder, whose setters record values and return the builder
 * so calls chain; build copies the current values into a new model.
 */
package config.model

/**
 * The [ConfigModel] that [ConfigModel.builder] builds: its five values, fixed once made.
 */
class ConfigModelImpl private constructor(
    private val title: String?,
    private val subtitle: String?,
    private val url: String?,
    private val timestamp: Long,
    private val payload: String?
) : ConfigModel() {
    override fun getTitle(): String? = title
    override fun getSubtitle(): String? = subtitle
    override fun getUrl(): String? = url
    override fun getTimestamp(): Long = timestamp
    override fun getPayload(): String? = payload

    /**
     * Collects the five values and builds the model.
     */
    class Builder : ConfigModel.Builder() {
        private var title: String? = null
        private var subtitle: String? = null
        private var url: String? = null
        /**
         * A model built without setTimestamp has timestamp 0; the unset strings stay null.
         */
        private var timestamp = 0L
        private var payload: String? = null

        override fun setTitle(title: String?): ConfigModel.Builder = apply { this.title = title }
        override fun setSubtitle(subtitle: String?): ConfigModel.Builder = apply { this.subtitle = subtitle }
        override fun setUrl(url: String?): ConfigModel.Builder = apply { this.url = url }
        override fun setTimestamp(timestamp: Long): ConfigModel.Builder = apply { this.timestamp = timestamp }
        override fun setPayload(payload: String?): ConfigModel.Builder = apply { this.payload = payload }
        /**
         * The builder stays usable after build, and later setter calls do not touch models already
         * built.
         */
        override fun build(): ConfigModel = ConfigModelImpl(title, subtitle, url, timestamp, payload)
    }
}
