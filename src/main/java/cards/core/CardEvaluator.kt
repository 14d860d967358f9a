/*
 * Decides whether campaign cards may be displayed now. canShowCard checks a show-count cap, a
 * daily time window and an expiry in that order, and returns false at the first check that fails.
 * filterShowableCards keeps the cards that pass. The delay and deadline helpers compare plain
 * numbers, so all their arguments must share one unit.
 */
package cards.core

import logging.Logger
import cards.entity.CardCampaign
import cards.model.Showtime
import sdk.timeslot.TimeSlotChecker
import java.util.Calendar

/**
 * This class will evaluate which cards should be shown to the user
 */
internal class CardEvaluator(private val logger: Logger) {
    private val tag = "CardsCore_2.3.2_Evaluator"

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    fun filterShowableCards(cardList: List<CardCampaign>, currentTime: Long): List<CardCampaign> {
        val showableCardsList = mutableListOf<CardCampaign>()

        //filter the list for valid cards for the display
        cardList.forEach { card ->
            if (canShowCard(card, currentTime)) {
                showableCardsList.add(card)
            }
        }

        return showableCardsList
    }

    fun canShowCard(
        card: CardCampaign,
        currentTime: Long,
    ): Boolean {
        val maxShowCount = card.displayRules.maxShowCount
        // -1 means no cap; with maxShowCount 3, a card already shown 3 times is rejected.
        if (maxShowCount != -1L && card.state.totalShowCount >= maxShowCount) {
            logger.log(3) { "$tag canShowCard() : Cannot show card, already shown max times. Card-id: ${card.id}" }
            return false
        }

        if (!isInTimeSlot(card.displayRules.showtime)) {
            logger.log(3) { "$tag canShowCard() : Cannot show card, not in the time slot. Card-id: ${card.id}" }
            return false
        }

        val expiresAt = card.expiresAt
        // expiresAt is in seconds while currentTime is in milliseconds; -1 means the card never
        // expires.
        if(expiresAt != -1L && expiresAt < currentTime / 1000) {
            logger.log(3) { "$tag canShowCard() : Card has expired. Card-id: ${card.id}" }
            return false
        }

        return true
    }

    internal fun isInTimeSlot(showtime: Showtime): Boolean {
        // If the start or end is missing, the card is not limited to a time window.
        if (showtime.endTime.isEmpty() || showtime.startTime.isEmpty())
            return true

        val startSplit = showtime.startTime.split(":")
        val hh = startSplit[0].toInt()
        val mm = startSplit[1].toInt()
        // "HH:mm" becomes an HHMM number, so "09:30" gives 930; a value without a colon or with
        // non-digits throws, and canShowCard does not catch it.
        val startTime = (hh * 100 + mm).toLong()

        val endSplit = showtime.endTime.split(":")
        val endHH = endSplit[0].toInt()
        val endMM = endSplit[1].toInt()
        val endTime = (endHH * 100 + endMM).toLong()

        val calendar = Calendar.getInstance()
        // The current hour and minute come from Calendar in the device's default time zone.
        val currentTime = TimeSlotChecker().isWithinSlot(
            startTime,
            endTime,
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE]
        )

        return currentTime
    }

    /**
     * checks whether the delay period has been completed or not
     */
    internal fun isWithinDelay(delayEnabled: Boolean, delaySec: Long, from: Long, currentTime: Long): Boolean {
        // With from 100 and delay 60, this is true only once currentTime goes past 160, or
        // whenever the delay is disabled.
        return !delayEnabled || from + delaySec < currentTime
    }

    internal fun isBeforeDeadline(startTime: Long, deadline: Long, currentTime: Long): Boolean {
        // True only when currentTime is strictly past startTime plus deadline.
        return startTime + deadline < currentTime
    }
}
