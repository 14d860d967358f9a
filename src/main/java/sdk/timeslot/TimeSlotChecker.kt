/*
 * Turns the time into an hhmm number and compares it to the slot, wrapping past midnight when the
 * end is before the start.
 */
package sdk.timeslot

/**
 * Tells whether a time of day falls in a daily slot given as hhmm numbers (930 is 09:30).
 */
class TimeSlotChecker {
    /** True when hour:minute is within start..end, both included; a slot whose end is before its start runs past midnight. */
    fun isWithinSlot(start: Long, end: Long, hourOfDay: Int, minute: Int): Boolean {
        // 9:05 becomes 905.
        val now = (hourOfDay * 100 + minute).toLong()
        // With slot 930..1730, 12:05 (1205) is inside. With slot 2200..600, 23:30 (2330) and 05:00
        // (500) are inside, but 07:00 (700) is not.
        return if (start <= end) now in start..end else now >= start || now <= end
    }
}
