package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareBackground
import com.obdero.fitnessapp.share.ShareCardColours
import com.obdero.fitnessapp.share.ShareCardContent
import com.obdero.fitnessapp.share.ShareCardFormat
import com.obdero.fitnessapp.share.ShareCardStyle

/**
 * One share card composition: what it reports, its format, its background, its style and its
 * colours.
 */
internal data class Card(
  val content: ShareCardContent,
  val format: ShareCardFormat,
  val background: ShareBackground,
  val style: ShareCardStyle,
  val colours: ShareCardColours
)
