package inapp.delivery

import testmodel.TestInAppMeta
import utils.TimeUtils

/**
 * An SDK instance's in-app state flags: whether the campaign meta is synced and whether a test
 * in-app session is being ended.
 */
class InAppController {
    @Volatile
    private var isMetaSynced = false

    @Volatile
    private var isTestSessionTerminating = false

    /** True once the campaign meta was synced in this process. */
    fun s(): Boolean = isMetaSynced

    /** True while a test in-app session is being ended. */
    fun t(): Boolean = isTestSessionTerminating

    /** True when there is no test session or it has run out. */
    fun q(session: TestInAppMeta?): Boolean = session == null || session.expiryTime < TimeUtils.currentMillis()
}
