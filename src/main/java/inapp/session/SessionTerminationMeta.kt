package inapp.session

import session.SessionTerminationType

/**
 * Why a test in-app session is being ended.
 */
class SessionTerminationMeta(val data: SessionTerminationType)
