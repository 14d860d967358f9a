/*
 * Two values separate event-driven path checks from scheduled ones.
 */
package model

/**
 * What a path check runs for: a tracked event, or the scheduled run when a secondary path lapses.
 */
enum class TriggerPoint {
    EVENT,
    SCHEDULED_JOB,
}
