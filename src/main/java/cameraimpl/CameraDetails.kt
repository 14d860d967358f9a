package cameraimpl

/**
 * The camera that video profiles are asked for.
 */
class CameraDetails(val cameraId: String)
