package com.obdero.fitnessapp.data

import com.obdero.fitnessapp.coach.CoachStyle
import com.obdero.fitnessapp.levels.AvatarShape
import com.obdero.fitnessapp.share.SessionQuote
import com.obdero.fitnessapp.share.ShareCardStyle
import com.obdero.fitnessapp.share.ShareCardTheme
import com.obdero.fitnessapp.units.HeightUnit
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.WeightUnit

/**
 * User preferences every screen reads at the top level.
 */
data class AppSettings(
    val unitSystem: UnitSystem = UnitSystem.METRIC,
    /**
     * Optional explicit height / weight units; null when the user
     * hasn't picked one.
     */
    val heightUnit: HeightUnit? = null,
    val weightUnit: WeightUnit? = null,
    /** Larger Record-screen controls. */
    val largerControls: Boolean = false,
    /** Haptic feedback. On by default. */
    val hapticFeedback: Boolean = true,
    /** Whether this device shares activity data. Default on. */
    val shareActivityData: Boolean = true,
    /** Daily workout reminder. Off by default. */
    val workoutRemindersEnabled: Boolean = false,
    /** Hour and minute the daily reminder fires (default 18:00). */
    val reminderHour: Int = 18,
    val reminderMinute: Int = 0,
    /** Activity the quick-start shortcut launches. */
    val quickStart: QuickStartActivity = QuickStartActivity.OUTDOOR,
    /** History sort: true = newest first. */
    val historyNewestFirst: Boolean = true,
    /** Millis of the last time the inbox was seen. */
    val inboxLastSeenAt: Long = 0L,
    /** Ongoing "today's steps" notification. On by default. */
    val stepNotification: Boolean = true,
    /** Simple notifications mode. Off by default. */
    val simpleNotifications: Boolean = false,
    /** Friend notifications. On by default. */
    val friendNotifications: Boolean = true,

    /**
     * Size of the user's water glass in millilitres.
     */
    val glassSizeMl: Int = DEFAULT_GLASS_SIZE_ML,

    /** Voice-coach prompts during indoor workouts. */
    val indoorCoach: CoachStyle = CoachStyle.OFF,
    val indoorGoalMinutes: Int = 0,

    /**
     * Auto-pause an outdoor run. On by default.
     */
    val autoPause: Boolean = true,


    /**
     * Whether to include a quote on the shared summary card.
     * On by default.
     */
    val shareQuote: Boolean = true,

    /**
     * Which source pool the share quote draws from. Defaults to ANIME.
     */
    val sessionQuote: SessionQuote = SessionQuote.ANIME,

    /**
     * User-authored quote text. Empty string when the user hasn't
     * set one yet.
     */
    val customQuote: String = "",
    /** Author name for the custom quote — null means none set. */
    val customQuoteName: String? = null,

    /**
     * Whether to append a signature line under the custom quote on
     * the shared summary card. On by default.
     */
    val customQuoteSigned: Boolean = true,

    /**
     * Whether the date stamp is rendered on the shared summary card.
     * On by default.
     */
    val shareShowDate: Boolean = true,

    /**
     * Share-card style. Null when the user hasn't picked one.
     */
    val shareStyle: com.obdero.fitnessapp.share.ShareCardStyle? = null,

    /**
     * Whether the share card renders the user's current avatar.
     * On by default.
     */
    val shareShowAvatar: Boolean = true,

    /**
     * Share-card theme. Null when the user hasn't picked one.
     */
    val shareTheme: com.obdero.fitnessapp.share.ShareCardTheme? = null,

    /**
     * Image blur applied on the share-card backdrop.
     */
    val shareBlur: Int = 0,

    /**
     * Accent / text colour overrides on the share card; null means
     * "use the default".
     */
    val shareAccent: Int? = null,
    val shareText: Int? = null,

    /** Chosen color scheme. */
    val themeMode: ThemeMode = ThemeMode.SYSTEM,

    /** App-wide accent color. */
    val accent: AccentColor = AccentColor.LAVENDER,

    /** Home-screen widget order + visibility. */
    val homeLayout: HomeLayout = HomeLayout(),

    /** The user's chosen avatar shape. Default CIRCLE. */
    val avatarShape: AvatarShape = AvatarShape.CIRCLE,
) {
    // Holds the default for glassSizeMl so other code can read it without building an AppSettings.
    // Any AppSettings constructed without an explicit glassSizeMl, including the no-argument
    // AppSettings(), gets this value, so changing it changes that default everywhere such a
    // construction happens. Because it is a const Int it is fixed when compiled and can appear
    // wherever a compile-time constant is required. It is in millilitres like the field, so 250
    // here means a glassSizeMl of 250.
    companion object {
        /** Default water-glass size in millilitres. */
        const val DEFAULT_GLASS_SIZE_ML: Int = 250
    }
}
