package push

/**
 * The services that issue push tokens: Firebase Cloud Messaging and Push Kit.
 */
enum class PushService {
    FCM,
    PUSH_KIT
}
