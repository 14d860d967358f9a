/*
 * Fills an EventAttributes object with a card's details. addCardAttributes adds the id and
 * category, then hands over to addCampaignAttributes, which can also be called on its own when
 * only a template and timing are at hand.
 */
package cards.internal

import cards.entity.Timing
import cards.model.Card
import cards.model.Template
import sdk.properties.EventAttributes

/**
 * Puts a card's attributes into the events tracked for it.
 */
internal object PayloadBuilder {

    /** Adds the card's id and category, then its campaign's attributes. */
    fun addCardAttributes(card: Card, attributes: EventAttributes) {
        attributes.addAttribute("card_id", card.id).addAttribute("category", card.category)
        addCampaignAttributes(card.campaign.template, card.campaign.timing, attributes)
    }

    /** Adds the template's key-value pairs (the campaign's own attributes), its type and the card's delay. */
    fun addCampaignAttributes(template: Template, timing: Timing, attributes: EventAttributes) {
        template.kvPairs.forEach { (key, value) -> attributes.addAttribute(key, value) }
        // The type name is lowercased, so BASIC is sent as basic.
        attributes.addAttribute("template_type", template.type.name.lowercase())
            .addAttribute("delay", timing.delay)
    }
}
