package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.data.XpDao
import com.obdero.fitnessapp.data.XpEvent
import com.obdero.fitnessapp.steps.StepDates
import java.time.LocalDate

class XpAwarder(private val xpDao: XpDao) {

    companion object {
        const val BACKFILL_KIND = "BACKFILL"
    }

    private fun dayOf(millis: Long): LocalDate = StepDates.of(millis)

    // Records a backfill event once per type and source id; returns the XP actually added.
    private suspend fun backfill(type: XpType, sourceId: String, amount: Int, day: LocalDate): Int {
        // A zero amount records no event.
        if (amount == 0) return 0
        if (xpDao.exists(type.name, sourceId)) return 0
        // Prefixing the type name keeps equal source ids under different types distinct.
        val event = XpEvent(
            kind = BACKFILL_KIND,
            sourceId = "${type.name}|$sourceId",
            amountChange = amount,
            eventDate = day,
            occurredAtMillis = System.currentTimeMillis()
        )
        val newId = xpDao.insert(event)
        // An id of -1 counts as no row added, so no XP is reported.
        return if (newId != -1L) amount else 0
    }

}
