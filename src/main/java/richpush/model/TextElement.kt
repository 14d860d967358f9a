package richpush.model

/**
 * A template text with the hint shown for it.
 */
class TextElement(val text: String, val hint: String)
