package com.obdero.fitnessapp.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.obdero.fitnessapp.notifications.NotificationPermission

/**
 * Knows how aggressive this phone is about killing apps and deep-links the user to the exact
 * setting that keeps a cardio session recording with the screen off.
 *
 * Manufacturers stretch Android's battery rules with their own layers, so the OEM setting is
 * confirmed by the user: [ready] turns true once they say it has been turned on.
 */
object BackgroundTracking {

    /** Where the user says they allowed background activity. */
    private const val PREFS = "background_tracking"
    /**
     * Only consulted while oemSteps() is non-null, so a stored value is ignored for Oem.OTHER.
     */
    private const val KEY_OEM_CONFIRMED = "oem_background_allowed"

    /**
     * The [Oem] this device is, by [Build.MANUFACTURER]. [Oem.OTHER] is stock Android or an
     * unlisted manufacturer.
     */
    val oem: Oem
        get() = when (Build.MANUFACTURER.lowercase()) {
            "samsung" -> Oem.SAMSUNG
            "xiaomi", "redmi", "poco" -> Oem.XIAOMI
            "oppo" -> Oem.OPPO
            "realme" -> Oem.REALME
            "oneplus" -> Oem.ONEPLUS
            "vivo", "iqoo" -> Oem.VIVO
            "huawei", "honor" -> Oem.HUAWEI
            else -> Oem.OTHER
        }

    /** Standard Doze exemption. */
    fun isUnrestricted(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)!!
            .isIgnoringBatteryOptimizations(context.packageName)

    /** Whether our notifications are allowed. */
    fun notificationsAllowed(context: Context): Boolean = NotificationPermission.granted(context)

    /**
     * Whether the OEM background setting has been turned on. Always true where there is no separate
     * OEM layer to set up ([oem] is [Oem.OTHER]), so the users who need nothing are not gated.
     */
    fun oemConfirmed(context: Context): Boolean =
        oemSteps() == null ||
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_OEM_CONFIRMED, false)

    /**
     * The flag is taken on the user's word and never re-checked. apply() writes to disk later, but
     * oemConfirmed reads the new value at once.
     */
    fun setOemConfirmed(context: Context, confirmed: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_OEM_CONFIRMED, confirmed).apply()
    }

    /**
     * True once the phone should reliably keep recording with the screen off. Battery optimisation
     * is checked live (the user sets it outside the app), the OEM layer is trusted.
     */
    fun ready(context: Context): Boolean =
        isUnrestricted(context) && notificationsAllowed(context) && oemConfirmed(context)

    /** Opens this app's notification settings, falling back to the app's settings page. */
    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        // Where this action has no handler, start returns false and the general app page opens
        // instead.
        if (!start(context, intent)) openAppSettings(context)
    }

    /** Asks Android to allow background activity directly, with the system confirmation dialog. */
    fun requestUnrestricted(context: Context) {
        val request = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // When the confirmation dialog cannot be launched, the app details page is the fallback.
        if (!start(context, request)) openAppSettings(context)
    }

    /** Opens this app's system settings page. */
    fun openAppSettings(context: Context) {
        // The result is ignored, so if this launch also fails nothing opens.
        start(
            context,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
        )
    }

    /** Opens the per-manufacturer guide for the setting [oemSteps] describes. */
    fun openGuide(context: Context) {
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/${oem.site}")))
    }

    /**
     * The exact sequence that keeps the service alive on [oem], named as it appears in the menus.
     * Null where there is nothing to show.
     */
    fun oemSteps(oem: Oem = this.oem): String? = when (oem) {
        Oem.REALME, Oem.OPPO, Oem.ONEPLUS ->
            "In TheODU's settings tap Battery and choose \"Allow background activity\" (not \"Smart mode\"), then Allow."
        Oem.XIAOMI ->
            "Settings > Apps > TheODU: turn on \"Autostart\", and under Battery saver choose \"No restrictions\"."
        Oem.SAMSUNG ->
            "Settings > Battery > Background usage limits: add TheODU to \"Never sleeping apps\", and set Apps > TheODU > Battery to \"Unrestricted\"."
        Oem.VIVO ->
            "Settings > Battery > Background power consumption management: set TheODU to \"Allow high background power consumption\", and turn on Autostart."
        Oem.HUAWEI ->
            "Settings > Battery > App launch: turn TheODU to \"Manage manually\" with all three switches on."
        // Returning null here is what makes oemConfirmed true on these devices. A non-null text
        // would leave them waiting for a confirmation.
        Oem.OTHER -> null
    }

    /**
     * The settings to change so a locked phone keeps TheODU running, in order. Unlike [oemSteps]
     * this can cover more than one of the OEM's settings. Every Oem has at least one step.
     */
    fun keepRunningSteps(oem: Oem = this.oem): List<String> = when (oem) {
        Oem.XIAOMI -> listOf(
            "Settings > Apps > Manage apps > TheODU: turn on \"Autostart\".",
            "In the same page tap Battery saver and choose \"No restrictions\".",
        )
        // The three brands share the same steps here and the same text in oemSteps, so edits to
        // one should be mirrored in the other.
        Oem.REALME, Oem.OPPO, Oem.ONEPLUS -> listOf(
            "Open Recent apps, press and hold TheODU (or pull its card down) and tap Lock, so clearing recent apps leaves it running.",
            "Settings > Apps > App management > TheODU: turn on \"Auto launch\" (or \"Allow auto launch\").",
            "In the same page tap Battery and choose \"Allow background activity\" (not \"Smart mode\"), then Allow.",
        )
        Oem.HUAWEI -> listOf(
            "Settings > Battery > App launch: set TheODU to \"Manage manually\" with all three switches on.",
        )
        Oem.VIVO -> listOf(
            "Settings > Battery > Background power consumption management: set TheODU to \"Allow high background power consumption\".",
            "Turn on Autostart for TheODU.",
        )
        Oem.SAMSUNG -> listOf(
            "Settings > Battery > Background usage limits > Never sleeping apps: add TheODU.",
            "Settings > Apps > TheODU > Battery: choose \"Unrestricted\".",
        )
        // Unlike oemSteps, OTHER still gets a step, which keeps every Oem at one step or more.
        Oem.OTHER -> listOf(
            "Settings > Apps > TheODU > Battery: choose \"Unrestricted\" (or turn battery optimisation off).",
        )
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. runCatching
     * turns a failed launch, such as no handler for the intent, into false so callers can fall
     * back instead of crashing.
     */
    private fun start(context: Context, intent: Intent): Boolean =
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

    /**
     * site is the path segment appended to the guide address in openGuide.
     */
    enum class Oem(val site: String) {
        SAMSUNG("samsung"),
        XIAOMI("xiaomi"),
        OPPO("oppo"),
        REALME("realme"),
        ONEPLUS("oneplus"),
        VIVO("vivo"),
        HUAWEI("huawei"),
        OTHER(""),
    }
}
