package com.obdero.fitnessapp.ui.brand

import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import com.obdero.fitnessapp.R

/**
 * Font families for the Indic words: Noto Sans served as a downloadable Google Font through
 * Google Play services, with the device sans-serif as fallback.
 */
object OduFonts {
    /**
     * Downloadable-fonts provider backed by Google Play services.
     */
    private val provider = GoogleFont.Provider(
        providerAuthority = "com.google.android.gms.fonts",
        providerPackage = "com.google.android.gms",
        certificates = R.array.com_google_android_gms_fonts_certs,
    )

    /** Noto Sans Devanagari, bold and semi-bold. */
    val devanagari: FontFamily = noto("Noto Sans Devanagari")

    /** Noto Sans Kannada, bold and semi-bold. */
    val kannada: FontFamily = noto("Noto Sans Kannada")

    /**
     * Only Bold and SemiBold are declared, so text asking for another weight resolves to the
     * nearer of the two. Both families share one provider and its certificate check.
     */
    private fun noto(name: String) = FontFamily(
        // Noto via Play services first; the device sans-serif as the fallback.
        Font(googleFont = GoogleFont(name), fontProvider = provider, weight = FontWeight.Bold),
        Font(googleFont = GoogleFont(name), fontProvider = provider, weight = FontWeight.SemiBold),
        Font(DeviceFontFamilyName("sans-serif"), weight = FontWeight.Bold),
        Font(DeviceFontFamilyName("sans-serif"), weight = FontWeight.SemiBold),
    )

    /**
     * Size scale for Devanagari text.
     */
    const val DEVANAGARI_SCALE = 0.8f

    /** Size scale for Kannada text. */
    const val KANNADA_SCALE = 0.86f
}
