package dsl

/**
 * A configuration built through the DSL.
 */
interface Config
