/*
 * Holds the test in-app state in memory. The session is loaded from the repository by
 * saveStatsUploader, the campaign is set apart through saveCampaignMeta, and events are appended
 * as they are tracked. The two references are volatile so other threads see their latest values.
 * The event list is a synchronized list, so iterating it still needs a synchronized block on the
 * list. clearSession resets all three, while clearEvents drops only the events and keeps the
 * session running.
 */
package storage

import campaign.CampaignMeta
import inapp.storage.InAppRepository
import java.util.Collections
import testmodel.TestInAppDataPoint
import testmodel.TestInAppMeta

/**
 * The test in-app cache of an SDK instance: the test session, its campaign, and the tracked events
 * not yet written to storage.
 */
class CardFragment {
    @Volatile
    private var session: TestInAppMeta? = null

    @Volatile
    private var campaignMeta: CampaignMeta? = null

    /** The tracked events, oldest first. */
    val testInAppEvents: MutableList<TestInAppDataPoint> = Collections.synchronizedList(mutableListOf())

    /** The running test session, null when there is none. */
    fun getSession(): TestInAppMeta? = session

    /** The running test session, null when there is none. */
    fun getTestInAppMeta(): TestInAppMeta? = session

    /** The campaign of the test session, null until it is known. */
    fun getCampaignMeta(): CampaignMeta? = campaignMeta

    /** Keeps the campaign of the test session. */
    fun saveCampaignMeta(campaignMeta: CampaignMeta?) {
        this.campaignMeta = campaignMeta
    }

    /** Keeps a tracked event. */
    fun addDataPoint(dataPoint: TestInAppDataPoint) {
        testInAppEvents.add(dataPoint)
    }

    /** Loads the stored test session from the repository. */
    fun saveStatsUploader(repository: InAppRepository) {
        // Replaces the session with whatever the repository holds, which can be null.
        session = repository.fetchTestInAppMeta()
    }

    /** Forgets the tracked events. */
    fun clearEvents() {
        // The session and campaign stay, so tracking continues into an empty list.
        testInAppEvents.clear()
    }

    /** Forgets the test session, its campaign and its events. */
    fun clearSession() {
        // The two references and the event list are cleared one after another, with no lock over
        // all three.
        session = null
        campaignMeta = null
        clearEvents()
    }
}
