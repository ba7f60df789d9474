/*
 * Builds a preview Card from content, format, background and a style/colours pair, and returns it
 * alongside the identity/level pair, which passes through unchanged.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareBackground
import com.obdero.fitnessapp.share.ShareCardColours
import com.obdero.fitnessapp.share.ShareCardContent
import com.obdero.fitnessapp.share.ShareCardFormat
import com.obdero.fitnessapp.share.ShareCardStyle
import com.obdero.fitnessapp.share.ShareIdentity
import com.obdero.fitnessapp.share.ShareLevel

private fun previewPair(
    content: ShareCardContent, format: ShareCardFormat, background: ShareBackground,
    pair: Pair<ShareCardStyle, ShareCardColours>,
    who: Pair<ShareIdentity?, ShareLevel?>,
): Pair<Card, Pair<ShareIdentity?, ShareLevel?>> {
    // Style comes first and colours second, matching the Card argument order.
    val (s, col) = pair
    return Card(content, format, background, s, col) to who
}
