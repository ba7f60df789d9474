/*
 * Builds the stats screen state from four inputs: the user's selection, activity totals, workouts
 * and cardio sessions are combined into an Inputs object, which computes the chart bars once.
 * flatMapLatest then adds a water-total flow for the tapped bar, if any, and state turns the
 * inputs plus water into one StatsUiState. The public setters only rewrite the selection flow,
 * which restarts the whole chain.
 */
package com.obdero.fitnessapp.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.HydrationRepository
import com.obdero.fitnessapp.data.SessionWithSets
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.stats.ActivityTotals
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.stats.Comparisons
import com.obdero.fitnessapp.stats.PeriodDetails
import com.obdero.fitnessapp.steps.StepDates
import com.obdero.fitnessapp.ui.design.FitDates
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The stats of a week, month or year: the chosen metric per day (per month for a year) with its
 * change against the same days of the period before, the best bucket, the tapped bar's detail
 * with its sessions and water, and the lifetime totals and records.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class StatsViewModel(
    activityTotals: ActivityTotalsRepository,
    workoutRepository: WorkoutRepository,
    cardioRepository: CardioRepository,
    private val hydrationRepository: HydrationRepository,
) : ViewModel() {

    /**
     * Starts on the week, with no month anchor, the steps metric and no tapped bar.
     */
    private val selection = MutableStateFlow(Selection(StatsPeriod.WEEK, null, ChartMetric.STEPS, null))

    val uiState: StateFlow<StatsUiState> = combine(
        selection,
        activityTotals.totals,
        workoutRepository.observeSessionsWithSets(),
        cardioRepository.observeCardioSessions(),
    ) { sel, totals, workouts, cardio -> Inputs(sel, totals, workouts, cardio, LocalDate.now()) }
        .flatMapLatest { inputs ->
            // The water of the tapped bar's day or month joins its detail.
            val bar = inputs.bars.getOrNull(inputs.sel.tapped ?: -1)
            if (bar == null) {
                // state gets 0 ml here, which no detail uses since none is built without a tapped
                // bar.
                flowOf(state(inputs, 0))
            } else {
                // The bar's span is half-open: a day bar ends at the next local midnight, a month
                // bar at the first of the next month.
                val until = if (bar.isMonth) bar.day.plusMonths(1) else bar.day.plusDays(1)
                // flatMapLatest drops the previous water subscription whenever the inputs change.
                hydrationRepository.observeTotalMlBetween(bar.start, millis(until)).map { ml -> state(inputs, ml) }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), StatsUiState())

    fun setPeriod(period: StatsPeriod) {
        // A new period means new bars, so the month anchor and the tapped index are dropped.
        selection.value = selection.value.copy(period = period, monthAnchor = null, tapped = null)
    }

    fun setMetric(metric: ChartMetric) {
        // The bars stay the same for another metric, so the tapped bar is kept.
        selection.value = selection.value.copy(metric = metric)
    }

    fun selectBar(index: Int) {
        selection.value = selection.value.copy(tapped = index)
    }

    /** Shows the days of the month starting at [month]. */
    fun openMonth(month: Long) {
        // The tapped index is dropped because the bars become that month's days.
        selection.value = selection.value.copy(period = StatsPeriod.MONTH, monthAnchor = month, tapped = null)
    }

    private class Inputs(
        val sel: Selection,
        val totals: ActivityTotals,
        val workouts: List<SessionWithSets>,
        val cardio: List<CardioSession>,
        val today: LocalDate,
    ) {
        /** The last day the period counts: today, or the shown month's last day. */
        val lastDay: LocalDate = sel.monthAnchor?.let { StepDates.of(it).plusMonths(1).minusDays(1) }
            ?.takeIf { it < today } ?: today
        /**
         * Computed once here, so the water lookup and state read the same bars.
         */
        val bars: List<ChartBar> = bars(sel, totals, lastDay, today)
    }

    private fun state(inputs: Inputs, waterMl: Int): StatsUiState {
        val sel = inputs.sel
        val totals = inputs.totals
        // Maps the period by enum name, so StatsPeriod and Comparisons.Period must share entry
        // names or valueOf throws.
        val spans = Comparisons.spans(Comparisons.Period.valueOf(sel.period.name), inputs.lastDay)
        val (from, until) = spans.current
        val current = metricValue(totals, sel.metric, from, until)
        // Re-checked against the bar count, so a stale index gives no selection and no detail.
        val selected = sel.tapped?.takeIf { it in inputs.bars.indices }
        val workouts = inputs.workouts.map { it.session to it.sets.size }
        val detail = selected?.let { inputs.bars[it] }?.let { bar ->
            if (bar.isMonth) PeriodDetails.month(bar.start, totals, workouts, inputs.cardio, waterMl)
            else PeriodDetails.day(bar.start, totals, workouts, inputs.cardio, waterMl)
        }
        // On a tie the first bar wins; if every bar is 0 or less there is no best bucket.
        val best = inputs.bars.maxByOrNull { it.value(sel.metric) }?.takeIf { it.value(sel.metric) > 0 }
        return StatsUiState(
            loading = false,
            period = sel.period,
            monthShown = sel.monthAnchor,
            metric = sel.metric,
            totalDistanceMeters = totals.distanceMeters(from, until),
            activeSec = totals.activeSeconds(from, until),
            sessionCount = totals.sessionCount(from, until),
            metricTotal = current,
            changePercent = Comparisons.percentChange(
                current,
                metricValue(totals, sel.metric, spans.previous.from, spans.previous.until),
            ),
            changeLabel = spans.label,
            bars = inputs.bars,
            selectedBar = selected,
            detail = detail,
            best = best?.let { BestBucket(it.start, it.value(sel.metric), it.isMonth) },
            lifetimeMetric = metricValue(totals, sel.metric, null, null),
            longestSession = inputs.cardio.maxByOrNull { it.activeSec },
            fastestOutdoor = inputs.cardio.filter { it.type == "outdoor" && it.avgPace > 0 }.minByOrNull { it.avgPace },
            lifetimeSteps = totals.steps(),
            lifetimeDistanceMeters = totals.distanceMeters(),
            lifetimeCalories = totals.calories(),
            lifetimeSessions = totals.sessionCount(),
            strideMeters = totals.strideMeters,
        )
    }

    class Factory(
        private val activityTotals: ActivityTotalsRepository,
        private val workoutRepository: WorkoutRepository,
        private val cardioRepository: CardioRepository,
        private val hydrationRepository: HydrationRepository,
    ) : ViewModelProvider.Factory {
        /**
         * Whatever class is asked for, a StatsViewModel is returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            StatsViewModel(activityTotals, workoutRepository, cardioRepository, hydrationRepository) as T
    }
}

/**
 * Local midnight in the device's time zone, as epoch milliseconds.
 */
private fun millis(day: LocalDate): Long = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

private val ChartBar.day: LocalDate get() = StepDates.of(start)

private fun metricValue(totals: ActivityTotals, metric: ChartMetric, from: LocalDate?, until: LocalDate?): Double =
    when (metric) {
        ChartMetric.STEPS -> totals.steps(from, until).toDouble()
        ChartMetric.DISTANCE -> totals.distanceMeters(from, until)
        ChartMetric.CALORIES -> totals.calories(from, until)
        ChartMetric.ACTIVE_TIME -> totals.activeSeconds(from, until).toDouble()
    }

/** A bar per day of the week or month that [lastDay] falls in, or per month of its year. */
private fun bars(sel: Selection, totals: ActivityTotals, lastDay: LocalDate, today: LocalDate): List<ChartBar> {
    // Each bar sums the half-open span from its start up to until, and is current when today falls
    // inside it.
    fun bar(label: String, from: LocalDate, until: LocalDate, isMonth: Boolean) = ChartBar(
        label = label,
        start = millis(from),
        steps = totals.steps(from, until),
        distanceMeters = totals.distanceMeters(from, until),
        calories = totals.calories(from, until),
        isCurrent = today >= from && today < until,
        activeSec = totals.activeSeconds(from, until),
        isMonth = isMonth,
    )
    return when (sel.period) {
        StatsPeriod.WEEK -> {
            // A week runs Monday to Sunday around lastDay, so the later days of the current week
            // show as bars too.
            val monday = lastDay.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            (0L until 7L).map { monday.plusDays(it) }.map { bar(FitDates.weekday(millis(it)), it, it.plusDays(1), false) }
        }
        StatsPeriod.MONTH -> {
            val first = lastDay.withDayOfMonth(1)
            // A label every seventh day keeps the axis readable.
            (0L until first.lengthOfMonth()).map { first.plusDays(it) }
                .map { bar(if (it.dayOfMonth % 7 == 1) "${it.dayOfMonth}" else "", it, it.plusDays(1), false) }
        }
        // The twelve months of lastDay's year, each labelled with the first three letters of its
        // month name.
        StatsPeriod.YEAR -> (1..12).map { lastDay.withDayOfYear(1).withMonth(it) }
            .map { bar(FitDates.month(millis(it)).take(3), it, it.plusMonths(1), true) }
    }
}
