package records

/**
 * An entry written to a session store.
 */
interface Entry

/**
 * Selects the records of a session store to count or store.
 */
interface Query

/**
 * A record kept by a session store.
 */
interface Record

/**
 * A snapshot of records saved by a session store.
 */
interface Snapshot
