package mapping

/**
 * Settings handed on to a quirk that adds video profiles.
 */
interface Mapper
