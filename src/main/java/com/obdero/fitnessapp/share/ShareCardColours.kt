package com.obdero.fitnessapp.share

/**
 * User-picked share-card colours (ARGB ints).
 *
 * A field left `null` means no custom colour; with both `null` the card uses
 * its default look.
 */
data class ShareCardColours(
    val accent: Int? = null,
    val text: Int? = null,
) {
    /**
     * True only when neither colour is set, so the default look is used.
     */
    val isDefault: Boolean
        get() = accent == null && text == null
}
