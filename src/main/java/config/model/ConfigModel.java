/*
 * Abstract value type with five properties, built through a builder whose concrete type is
 * ConfigModelImpl.Builder. A single shared JSON encoder for these values is configured from
 * ConfigModelAdapter.CONFIG.
 */
package config.model;

import encoders.DataEncoder;

import jsonencoders.JsonEncoderBuilder;

public abstract class ConfigModel {
    public static final DataEncoder JSON_CODEC;

    static {
        // Built once during class initialization and shared by all callers.
        JSON_CODEC = new JsonEncoderBuilder().configureWith(ConfigModelAdapter.CONFIG).build();
    }

    public abstract String getTitle();
    public abstract String getSubtitle();
    public abstract String getUrl();
    public abstract long getTimestamp();
    public abstract String getPayload();

    /**
     * Each call returns a fresh builder, so builders are not shared between callers.
     */
    public static ConfigModel.Builder builder() {
        return new ConfigModelImpl.Builder();
    }

    public abstract static class Builder {
        public abstract Builder setTitle(String title);

        public abstract Builder setSubtitle(String subtitle);

        public abstract Builder setUrl(String url);

        public abstract Builder setTimestamp(long timestamp);

        public abstract Builder setPayload(String payload);

        public abstract ConfigModel build();
    }
}
