// Stand-in for androidx.compose.ui:ui-text-google-fonts (fonts downloaded through Google Play
// services), which no registry here serves. Nothing is downloaded: a GoogleFont resolves to the app's
// own font resource named after the family ("Noto Sans Kannada" -> res/font/noto_sans_kannada.*),
// looked up through the app's resources; when there is none, the font family falls through to its
// next font, so text keeps the default family.
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.res.ResourcesCompat

class GoogleFont(val name: String) {
    /** Taken from the callers and not asked: the stand-in downloads nothing. */
    class Provider(providerAuthority: String, providerPackage: String, certificates: Int)
}

fun Font(googleFont: GoogleFont, fontProvider: GoogleFont.Provider, weight: FontWeight): androidx.compose.ui.text.font.Font =
    BundledFont(googleFont, weight)

private class BundledFont(val googleFont: GoogleFont, override val weight: FontWeight) :
    AndroidFont(FontLoadingStrategy.OptionalLocal, BundledFontLoader, FontVariation.Settings(weight, FontStyle.Normal)) {
    // Always Normal, because this Font takes no style argument, unlike the library's Font, which
    // does.
    override val style: FontStyle get() = FontStyle.Normal
}

private object BundledFontLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface? {
        val name = (font as BundledFont).googleFont.name.lowercase().replace(Regex("[^a-z0-9]+"), "_")
        val id = context.resources.getIdentifier(name, "font", context.packageName)
        return if (id == 0) null else ResourcesCompat.getFont(context, id)
    }

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface? = loadBlocking(context, font)
}
