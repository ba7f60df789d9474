package com.obdero.fitnessapp.ui.share

/** The three kinds of moment a share card is made from. */
enum class ShareKind {
  SESSION,
  ACHIEVEMENT,
  TODAY
}
