package dsl

import config.ConfigBuilder

/**
 * DSL entry points for building configurations.
 *
 * Usage:
 * ```
 * val config = buildQaConfig {
 *     // configuration
 * }
 * ```
 */
inline fun buildQaConfig(builder: ConfigBuilder.() -> Unit): Config {
    // also runs the block on a new ConfigBuilder, then returns that builder.
    return ConfigBuilder().also(builder)
}

fun createConfigBuilder(): Config {
    return ConfigBuilder()
}
