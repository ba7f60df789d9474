/*
 * Supplies the shared pieces for the Glance home-screen widgets: colors built from the user's
 * accent and theme-mode settings, a data-plus-colors snapshot, and composables for the tappable
 * surface, the signed-out message and a bitmap steps ring. snapshot builds the state once, and
 * liveSnapshot runs it again on each WidgetUpdater.version emission, so data and colors refresh
 * together.
 */
package com.obdero.fitnessapp.widget

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProviders
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.material3.ColorProviders
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.ui.theme.fitColors
import com.obdero.fitnessapp.units.Units
import kotlinx.coroutines.flow.map

/** Maps the app's palette onto a Material3 scheme for the widget. */
private fun widgetScheme(context: Context, settings: AppSettings, dark: Boolean): ColorScheme {
    val colors = context.fitColors(settings.accent, dark)
    val palette = colors.palette
    // Starts from the full Material3 scheme and replaces only these seven slots with palette
    // colors, so every other slot keeps the scheme's own values.
    return colors.scheme.copy(
        primary = palette.accent,
        onPrimary = palette.onAccent,
        secondaryContainer = palette.surface,
        tertiary = palette.info,
        onSurface = palette.textPrimary,
        surfaceVariant = palette.surfaceElevated,
        onSurfaceVariant = palette.textSecondary,
    )
}

/** Builds Glance [ColorProviders] that mirror the app's palette and theme mode. */
fun widgetColors(context: Context, settings: AppSettings): ColorProviders = when (settings.themeMode) {
    // SYSTEM passes separate light and dark schemes, so Glance picks one by the device's night
    // mode. LIGHT and DARK pass the same scheme twice, so the widget stays fixed whatever the
    // system mode.
    ThemeMode.SYSTEM -> ColorProviders(widgetScheme(context, settings, false), widgetScheme(context, settings, true))
    ThemeMode.LIGHT -> widgetScheme(context, settings, false).let { ColorProviders(it, it) }
    ThemeMode.DARK -> widgetScheme(context, settings, true).let { ColorProviders(it, it) }
}

@Composable
internal fun FitNowWidgetTheme(colors: ColorProviders, content: @Composable () -> Unit) {
    GlanceTheme(colors = colors, content = content)
}

/**
 * Loads widget data first, then reads the current settings, and pairs both so the widget always
 * renders one state with one color set.
 */
internal suspend fun snapshot(context: Context): WidgetSnapshot {
    val state = WidgetData.load(context)
    val settings = (context.applicationContext as FitnessApplication)
        .settingsRepository
        .current()
    return WidgetSnapshot(state, widgetColors(context, settings))
}

/** Re-loads data and settings whenever the updater bumps the version. */
@Composable
internal fun liveSnapshot(context: Context, initial: WidgetSnapshot): WidgetSnapshot {
    // remember keeps one mapped flow across recompositions rather than building a new one each
    // time. Every version emission triggers a full reload through the suspending snapshot call.
    val snapshots = remember { WidgetUpdater.version.map { snapshot(context) } }
    // Shows the passed-in snapshot until the flow's first reload finishes.
    return snapshots.collectAsState(initial).value
}

@Composable
internal fun WidgetSurface(content: @Composable () -> Unit) {
    // The whole widget opens MainActivity on tap. Padding comes after background and cornerRadius,
    // so the 12 dp inset sits inside the rounded background.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(GlanceTheme.colors.widgetBackground)
            .cornerRadius(20.dp)
            .clickable(actionStartActivity<MainActivity>(actionParametersOf()))
            .padding(12.dp),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

@Composable
internal fun SignedOut() {
    Text(
        text = "Open TheODU to sign in",
        style = TextStyle(
            color = GlanceTheme.colors.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        ),
    )
}

/** Renders the steps ring to a bitmap using the live theme's accent color. */
@Composable
internal fun StepsRing(state: WidgetState.Today, sizeDp: Int) {
    val context = LocalContext.current
    val density = context.resources.displayMetrics.density
    // Converts dp to pixels, truncating: 64 dp at density 2.75 gives 176 px, and the stroke is
    // 0.12 of that, 21.12 px.
    val px = (sizeDp * density).toInt()
    // Theme colors are resolved to ARGB ints against the context, because the ring is drawn as a
    // plain bitmap outside Glance's theming.
    val bitmap = WidgetData.ring(
        progress = state.stepsProgress,
        trackColor = GlanceTheme.colors.surfaceVariant.getColor(context).toArgb(),
        progressColor = GlanceTheme.colors.primary.getColor(context).toArgb(),
        sizePx = px,
        strokePx = px * 0.12f,
    )
    Image(
        provider = ImageProvider(bitmap),
        contentDescription = "Steps progress",
        modifier = GlanceModifier.size(sizeDp.dp),
    )
}

/**
 * Number formatting is left entirely to Units.count.
 */
internal fun Int.grouped(): String = Units.count(this)

@Composable
private fun PlusGlassText() {
    // Uses onPrimary, the Material color meant for content drawn on a primary-colored background.
    Text(
        text = "+ glass",
        style = TextStyle(
            color = GlanceTheme.colors.onPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        ),
    )
}
