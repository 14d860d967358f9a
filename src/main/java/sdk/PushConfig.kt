package sdk

/**
 * An instance's push settings: FCM's, and the delay in seconds before a failed token request is
 * retried.
 */
class PushConfig(val fcmConfig: FcmConfig = FcmConfig(), var tokenRetryInterval: Long = 20)

/**
 * Whether the SDK asks FCM for the push token itself for the instance.
 */
class FcmConfig(var isRegistrationEnabled: Boolean = true)
