package com.obdero.fitnessapp.share

/** How a share card lays out its content; ANIME is offered for achievement cards only. */
enum class ShareCardStyle { CLASSIC, BOLD, ANIME }
