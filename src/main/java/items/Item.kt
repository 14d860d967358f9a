package items

/**
 * An item kept by a session store.
 */
interface Item
