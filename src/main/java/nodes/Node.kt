package nodes

/**
 * The root of what a session store holds.
 */
interface Node
