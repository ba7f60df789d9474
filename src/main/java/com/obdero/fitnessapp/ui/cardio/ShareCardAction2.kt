package com.obdero.fitnessapp.ui.cardio
