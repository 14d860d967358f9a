package stores

/**
 * A store that listens to a session store.
 */
interface Store
