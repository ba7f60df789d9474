package com.obdero.fitnessapp.data

/** Marks step rows that belong to this phone. */
const val THIS_PHONE = "this-phone"
