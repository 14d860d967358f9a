package cards.model

import cards.types.TemplateType

/**
 * A card's layout: its type, its containers and its key-value pairs.
 */
data class Template(val type: TemplateType, val containers: List<Container>, val kvPairs: Map<String, Any?>)
