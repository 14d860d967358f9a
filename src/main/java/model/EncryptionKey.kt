package model

/**
 * The key that encrypts a request's payload; the default key is disabled.
 */
class EncryptionKey(val isEnabled: Boolean, val key: String, val version: String) {
    companion object {
        /**
         * Each call returns a new disabled key whose key and version are empty.
         */
        fun default(): EncryptionKey = EncryptionKey(false, "", "")
    }
}
