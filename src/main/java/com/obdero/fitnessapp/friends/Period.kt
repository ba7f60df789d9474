package com.obdero.fitnessapp.friends

/** The leaderboard's periods, in chip order; stored by name. */
enum class Period { TODAY, WEEK, MONTH, YEAR, ALL_TIME }
