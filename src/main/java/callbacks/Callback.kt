package callbacks

/**
 * Told by a session store when its work is done.
 */
interface Callback
