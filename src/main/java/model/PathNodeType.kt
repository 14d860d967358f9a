/*
 * Only two kinds exist, so code branching on a node's kind sees exactly these cases.
 */
package model

/**
 * Whether a path node is a primary event, which starts a path, or a secondary one that follows it.
 */
enum class PathNodeType {
    PRIMARY,
    SECONDARY,
}
