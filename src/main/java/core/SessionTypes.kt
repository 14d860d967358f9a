package core

/**
 * The state a session store wraps into its payloads.
 */
interface Envelope

/**
 * A record a session store found by key.
 */
interface Match

/**
 * A session store's contents as JSON.
 */
interface Payload

/**
 * The rules a session store keeps its records by.
 */
interface Policy

/**
 * The settings of a session store.
 */
interface SessionConfig
