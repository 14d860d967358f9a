package reports

/**
 * A report read from a session store.
 */
interface Report
