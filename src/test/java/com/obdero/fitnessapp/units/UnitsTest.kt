/*
 * Pins the unit conversions and the entry drafts. It covers distance and pace formatting, height
 * entry in feet and inches or in centimetres, weight entry checked in kilograms, and the check for
 * feet typed into a centimetre field. The US locale is set before each test so decimals print with
 * a dot.
 */
package com.obdero.fitnessapp.units

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.Locale

class UnitsTest {
    @Before fun usLocale() = Locale.setDefault(Locale.US)

    @Test fun distanceAndPaceFollowTheUnitSystem() {
        assertEquals("5.00 km", Units.distance(5000.0, UnitSystem.METRIC))
        assertEquals("1.00 mi", Units.distance(1609.344, UnitSystem.IMPERIAL))
        assertEquals(8046.72, Units.metersFromInput(5.0, UnitSystem.IMPERIAL), 1e-6)
        // Pace takes seconds per metre. 0.384 × 1000 = 384 s, shown as 6:24 per km, and 0.384 ×
        // 1609.344 ≈ 618 s, shown as 10:18 per mile. Both 2.0 (33:20 per km) and 0 give the blank
        // pace.
        assertEquals("6:24 /km", Units.pace(0.384, UnitSystem.METRIC))
        assertEquals("10:18 /mi", Units.pace(0.384, UnitSystem.IMPERIAL))
        assertEquals("--:--", Units.pace(2.0, UnitSystem.METRIC))
        assertEquals("--:--", Units.pace(0.0, UnitSystem.METRIC))
    }

    @Test fun heightDraftCarriesInchesAndConvertsBetweenUnits() {
        // Inches carry into feet: 5 ft 14 in becomes 6 ft 2 in, and 74 in × 2.54 = 187.96 cm.
        // Going the other way, 180 cm is 70.87 in, shown as 5 ft 11 in.
        val draft = HeightDraft(HeightUnit.FEET_INCHES).withFeet("5").withInches("14")
        assertEquals("6", draft.feet)
        assertEquals("2", draft.inches)
        assertEquals(187.96, draft.heightCm!!, 1e-9)
        assertTrue(draft.isValid)
        val cm = draft.switchTo(HeightUnit.CM)
        assertEquals("187.96", cm.cm)
        assertEquals("5 ft 11 in", HeightUnits.format(180.0, HeightUnit.FEET_INCHES))
        assertEquals("180.5", HeightDraft(HeightUnit.CM).withCm("18a0,5").cm)
        assertEquals("Enter a height between 91 and 244 cm", HeightDraft(HeightUnit.CM, cm = "300").error)
        assertNull(HeightDraft(HeightUnit.CM).error)
    }

    @Test fun weightDraftValidatesInKilograms() {
        // The comma is read as a decimal point, and 176.4 lb × 0.45359237 ≈ 80.01 kg. The lb
        // limits in the error message match 20 and 350 kg converted (44.09 and 771.6).
        val lb = WeightDraft(WeightUnit.LB).withText("176,4")
        assertEquals("176.4", lb.text)
        assertEquals(80.01, lb.weightKg!!, 0.01)
        assertTrue(lb.isValid)
        assertEquals("80.01", lb.switchTo(WeightUnit.KG).text)
        assertFalse(WeightDraft(WeightUnit.KG, "19.9").isValid)
        assertEquals("Enter a weight between 44 and 772 lb", WeightDraft(WeightUnit.LB, "900").error)
    }

    @Test fun heightFixReadsFeetTypedAsCentimetres() {
        assertEquals(HeightFix.LooksLikeFeet(5.11, 5, 11), HeightFix.check(5.11))
        assertEquals(HeightFix.ReEnter, HeightFix.check(8.5))
        assertEquals(HeightFix.ReEnter, HeightFix.check(50.0))
        assertNull(HeightFix.check(170.0))
    }
}
