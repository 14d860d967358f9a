/*
 * Each instance pairs its InstanceMeta and SdkConfig with a logger tagged by the app id and
 * filtered at the configured level. It also has its own TaskHandler. InstanceMeta derives the
 * instance id and a new AccountMeta from the app id on every read.
 */
package sdk

import account.AccountMeta
import logging.Logger

/**
 * One initialised SDK instance: who it is, how it is configured, its logger and its task runner.
 */
class SdkInstance(val instanceMeta: InstanceMeta, val config: SdkConfig) {
    val logger = Logger("MoEngage_${instanceMeta.appId}", config.logSettings.level)
    /**
     * Every instance has its own executor, so one instance's queued work never waits behind
     * another's.
     */
    val taskHandler = TaskHandler()
}

/**
 * The app id an instance was built for; the instance id is the app id.
 */
class InstanceMeta(val appId: String, val isDefault: Boolean) {
    val instanceId: String get() = appId
    val accountMeta: AccountMeta get() = AccountMeta(appId)
}
