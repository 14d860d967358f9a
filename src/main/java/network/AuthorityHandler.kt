package network

import android.content.Context
import entity.Authority
import sdk.SdkInstance
import repository.RepositoryProvider
import utils.currentTimeMillis

/**
 * Keeps the authority list in memory, loads it from local storage on first use, and writes it back
 * whenever a blocked flag or new entry changes it.
 */
internal class AuthorityHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {
    /**
     * Filled lazily, so every public method checks isInitialized before reading it.
     */
    private lateinit var authorities: MutableList<Authority>
    private val lock = Any()
    private val tag = "Core_AuthorityHandler"

    /**
     * Return a non blocked authority , Initiate the authority if not initiate in memory
     *
     *
     *
     * @return authority url or null if no authority is available
     */
    fun getNonBlockedAuthority(): String? {
        return try {
            sdkInstance.logger.log { "$tag getNonBlockedAuthority(): " }
            // Initiate authority for the first time
            if (!::authorities.isInitialized) {
                initializeAuthorityFromLocalStorage()
            }
            //Return first non blocked authority
            var nonBlockedAuthority = authorities
                .filter { it.isBlocked.not() }

            //If every authority is blocked, try to get new ones from the server
            if (nonBlockedAuthority.isEmpty() && updateAuthorityFromServer()) {
                nonBlockedAuthority = authorities
                    .filter { it.isBlocked.not() }
            }
            if (nonBlockedAuthority.isNotEmpty()) {
                sdkInstance.logger.log { "$tag getNonBlockedAuthority(): ${nonBlockedAuthority[0].authority}" }
                // The first unblocked entry in list order wins. Stored entries come first, and
                // server additions are appended after them.
                nonBlockedAuthority[0].authority
            } else {
                //cannot get authority returning null
                sdkInstance.logger.log { "$tag getNonBlockedAuthority(): no authority available" }
                null
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag getNonBlockedAuthority(): " }
            null
        }
    }

    /**
     * Loads the authority list from the local storage if it is not loaded yet
     */
    fun initializeAuthorityFromLocalStorage() {
        sdkInstance.logger.log { "$tag initializeAuthorityFromLocalStorage(): " }
        // The check is repeated under the lock, so two threads arriving uninitialized load storage
        // only once.
        synchronized(lock) {
            if (!::authorities.isInitialized) {
                authorities =
                    RepositoryProvider.getLocalRepository(context, sdkInstance).getAuthorities()
                        .toMutableList()
                sdkInstance.logger.log { "$tag initializeAuthorityFromLocalStorage(): $authorities" }
            } else {
                sdkInstance.logger.log {
                    "$tag initializeAuthorityFromLocalStorage(): " +
                            "already initialized"
                }
            }
        }
    }

    /**
     * Checks whether a blacklist authority or not
     *
     * @param authorityUrl
     * @return true if authority has been blacklisted false otherwise
     */
    fun isAuthorityBlocked(authorityUrl: String): Boolean {
        return try {
            sdkInstance.logger.log { "$tag isAuthorityBlocked(): " }
            if (!::authorities.isInitialized) {
                initializeAuthorityFromLocalStorage()
            }
            // Only the first entry with this URL decides the result. A URL that is not in the list
            // counts as not blocked.
            val isAuthorityBlacklisted = authorities
                .filter { it.authority == authorityUrl }.let {
                    if (it.isEmpty().not()) {
                        it[0].isBlocked
                    } else false
                }
            sdkInstance.logger.log { "$tag isAuthorityBlocked(): $isAuthorityBlacklisted" }
            isAuthorityBlacklisted
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag isAuthorityBlocked(): " }
            false
        }
    }

    /**
     * This method will mark an authority as blacklisted
     * and store it into the local storage
     *
     *
     * @param authorityUrl The authority to be marked as blacklisted
     */
    fun markAuthorityBlocked(authorityUrl: String) {
        try {
            // Holding the lock keeps the in-memory change and the store together. The nested
            // initialize call takes the same monitor, which is reentrant, so it does not deadlock.
            synchronized(lock) {
                sdkInstance.logger.log { "$tag markAuthorityBlocked(): $authorityUrl" }
                if (!::authorities.isInitialized) {
                    initializeAuthorityFromLocalStorage()
                }
                // here we will check if the authority is already added to the authority list,
                // then we just need to change the status
                if (authorities.map { it.authority }
                        .contains(authorityUrl)) {
                    sdkInstance.logger.log { "$tag markAuthorityBlocked(): changing authority state" }
                    authorities
                        .forEach { authority ->
                            if (authority.authority == authorityUrl) {
                                authority.isBlocked = true
                            }
                        }
                } else {
                    sdkInstance.logger.log { "$tag markAuthorityBlocked(): adding authority in blacklisted authorities" }
                    // An unknown URL is still recorded, already blocked, so later lookups skip it
                    // and it is included in the blocked list sent to the server.
                    authorities.add(Authority(authorityUrl, true))
                }
                // The full list is written back, not just the changed entry.
                RepositoryProvider.getLocalRepository(context, sdkInstance)
                    .storeAuthorities(authorities)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag markAuthorityBlocked(): " }
        }
    }

    /**
     * After 1 hr, the list of authorities is fetched from the server and updated,
     * everytime the list of authorities is fetched from the server, the currentTime is
     * set to the last authority update time
     *
     * @param lastUpdatedTime Last updated time in mSec
     * @param currentTime Current epoch time
     */
    fun isCacheExpired(
        lastUpdatedTime: Long,
        currentTime: Long
    ): Boolean {
        // -1 means never fetched, which forces a fetch. The window is 3600000 ms, or one hour. For
        // example, last=1000 and now=3601000 counts as expired because the boundary itself is
        // included.
        return if (lastUpdatedTime == -1L) true else lastUpdatedTime + 3600000 <= currentTime
    }

    /**
     * Update authority from the server
     *
     * @return True if authority updated
     */
    fun updateAuthorityFromServer(): Boolean {
        sdkInstance.logger.log { "$tag updateAuthorityFromServer(): " }
        var updated = false
        synchronized(lock) {

            val repository = RepositoryProvider.getLocalRepository(context, sdkInstance)

            val authLastUpdateTime = repository.getAuthoritiesLastUpdateTime()

            val currentTime = currentTimeMillis()

            //If the authority needs to be updated
            val mustUpdateAuthority = isCacheExpired(authLastUpdateTime, currentTime)

            // Inside the window this returns false without any network call, so callers treat it
            // as "nothing new".
            if (mustUpdateAuthority.not()) {
                return false
            }
            val newAuthorityLastUpdateTime = currentTimeMillis()

            //Fetch blacklistedAuthority
            val blacklistedAuthority = authorities
                .filter { it.isBlocked }
                .map { it.authority }

            val newAuthorityListFromServer =
                repository.fetchAuthorities(
                    newAuthorityLastUpdateTime, blacklistedAuthority
                )
                    .toMutableList()
            sdkInstance.logger.log { "$tag updateAuthorityFromServer(): new authorities $newAuthorityListFromServer" }
            val oldAuthorityList = authorities
                .map { it.authority }
            //If there are new authority then add them to new one
            newAuthorityListFromServer.forEach {
                if (!oldAuthorityList.contains(it.authority)) {
                    authorities.add(it)
                    updated = true
                }
            }
            sdkInstance.logger.log { "$tag updateAuthorityFromServer(): updated authorities $authorities" }
            //If there is any new authority value then update in DB
            if (updated) {
                sdkInstance.logger.log { "$tag updateAuthorityFromServer(): updating authorities in local db" }
                repository.storeAuthorities(authorities)
            }
            return updated
        }
    }

}
