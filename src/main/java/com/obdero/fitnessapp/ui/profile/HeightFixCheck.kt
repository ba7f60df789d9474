package com.obdero.fitnessapp.ui.profile

// Process-wide flag: whether the height fix check has already run.
internal object HeightFixCheck { @Volatile var done = false }
