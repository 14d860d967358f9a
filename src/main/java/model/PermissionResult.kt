/*
 * Pairs a permission type with the user's grant answer; PUSH is the only type.
 */
package model

/**
 * The answer to a runtime permission request.
 */
class PermissionResult(val type: PermissionType, val isGranted: Boolean)

/**
 * The permissions the app asks for at runtime.
 */
enum class PermissionType {
    PUSH
}
