package events

import push.PushService

/**
 * A push token was handed to the SDK.
 */
class TokenEvent(val pushToken: PushToken)

/**
 * A push token and the service that issued it.
 */
class PushToken(val token: String, val pushService: PushService)
