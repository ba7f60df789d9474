package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.units.HeightUnit
import com.obdero.fitnessapp.units.WeightUnit

/**
 * Exposes [SettingsRepository.setBodyUnits] as a `suspend (HeightUnit,
 * WeightUnit) -> Unit` function reference.
 */
internal fun setBodyUnitsCallback(repository: SettingsRepository): suspend (HeightUnit, WeightUnit) -> Unit =
    repository::setBodyUnits
