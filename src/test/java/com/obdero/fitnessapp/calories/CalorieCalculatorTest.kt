/*
 * Fixes the calorie formulas with worked numbers: distance priced by walking or running speed,
 * steps turned into distance by stride and cadence, strength work priced by time, and the minute
 * and speed buckets used to judge each window.
 */
package com.obdero.fitnessapp.calories

import org.junit.Assert.assertEquals
import org.junit.Test

class CalorieCalculatorTest {
    @Test fun gpsDistanceIsPricedByWalkingOrRunningSpeed() {
        // 1,000 m in 600 s is 100 m/min. At 70 kg that gives 35 kcal, which is 0.5 kcal per kg per
        // km; the running case below works out to 1.0.
        assertEquals(35.0, CalorieCalculator.gpsKcal(1000.0, 600.0, 70.0), 1e-9)   // 100 m/min walking
        assertEquals(140.0, CalorieCalculator.gpsKcal(2000.0, 600.0, 70.0), 1e-9)  // 200 m/min running
        // A duration of zero gives zero kcal.
        assertEquals(0.0, CalorieCalculator.gpsKcal(1000.0, 0.0, 70.0), 0.0)
    }

    @Test fun sessionsArePricedByDistanceOutdoorsAndByStepsIndoors() {
        // Outdoors the distance is priced and the 5,000 steps are ignored, giving the same 35 kcal
        // as the GPS case.
        assertEquals(35.0, CalorieCalculator.sessionKcal(true, 600, 1000.0, 5000, 0.75, 70.0), 1e-9)
        // 1000 steps in 10 min is walking cadence: 750 m.
        assertEquals(26.25, CalorieCalculator.sessionKcal(false, 600, 1000.0, 1000, 0.75, 70.0), 1e-9)
        // 1500 steps in 10 min is running cadence: the stride grows by 1.3 and the rate doubles.
        assertEquals(1500 * 0.75 * 1.3 * 0.2 * 70 / 1000 * 5, CalorieCalculator.stepsKcal(1500, 10.0, 0.75, 70.0), 1e-9)
        // An hour of strength work at 70 kg gives 175 kcal, which is 2.5 kcal per kg per hour.
        assertEquals(175.0, CalorieCalculator.strengthKcal(3600, 70.0), 1e-9)
        // A weight of zero falls back to 70 kg.
        assertEquals(70.0, CalorieCalculator.weightOrDefault(0.0), 0.0)
    }

    @Test fun minuteStepsAndSpeedSplitJudgeEachWindow() {
        val minutes = MinuteSteps()
        // The readings at 10 and 59 fall in the first minute and add up to 150; the reading at 61
        // opens the next minute.
        minutes.add(100, 10); minutes.add(50, 59); minutes.add(160, 61)
        assertEquals(listOf(StepBucket(150), StepBucket(160)), minutes.buckets)

        val split = SpeedSplit()
        split.add(150.0, 60.0)   // 150 m/min: running
        split.add(80.0, 60.0)    // walking
        // This last window is still open. runningMeters leaves it out, while runningMetersNow
        // counts it: 150 + 100 = 250.
        split.add(100.0, 30.0)   // open window at 200 m/min
        assertEquals(150.0, split.runningMeters, 0.0)
        assertEquals(250.0, split.runningMetersNow(), 0.0)
    }
}
