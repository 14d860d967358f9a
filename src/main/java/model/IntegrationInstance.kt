/*
 * The private constructor leaves create as the only way to build one. The meta field is volatile,
 * so a write made on one thread is seen by reads on others.
 */
package model

import integration.IntegrationMeta

/**
 * One app's integration: the framework it reaches the SDK through.
 */
class IntegrationInstance private constructor() {
    /** The framework's type and version, null until set. */
    @Volatile
    var integrationMeta: IntegrationMeta? = null

    companion object {
        /** A new integration with no meta yet. */
        fun create() = IntegrationInstance()
    }
}
