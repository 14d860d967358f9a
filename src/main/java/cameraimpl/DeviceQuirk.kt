package cameraimpl

/**
 * A known problem of this device that the camera code works around.
 */
interface DeviceQuirk
