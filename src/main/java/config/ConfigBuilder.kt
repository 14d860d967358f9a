package config

import dsl.Config

/**
 * The QA configuration that [dsl.buildQaConfig] configures.
 */
class ConfigBuilder : Config
