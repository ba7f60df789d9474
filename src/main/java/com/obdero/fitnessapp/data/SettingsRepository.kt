/*
 * Keeps the app's preferences in one Preferences DataStore and exposes them as a Flow of
 * AppSettings. A key that is missing, or an enum key whose stored name no longer parses, falls
 * back to a default. Writes go through two helpers: edit only changes the store, while editSynced
 * also calls onSyncedSettingChanged once the write has finished. applyFromCloud writes exactly the
 * keys that the editSynced setters write, but it uses plain edit, so values pulled from the cloud
 * do not trigger another push. current takes a single snapshot from the same Flow for callers that
 * need one value rather than a stream.
 */
package com.obdero.fitnessapp.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.obdero.fitnessapp.coach.CoachStyle
import com.obdero.fitnessapp.levels.AvatarShape
import com.obdero.fitnessapp.share.SessionQuote
import com.obdero.fitnessapp.share.ShareCardColours
import com.obdero.fitnessapp.share.ShareCardStyle
import com.obdero.fitnessapp.share.ShareCardTheme
import com.obdero.fitnessapp.units.HeightUnit
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.WeightUnit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Single DataStore instance shared by the whole app.
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * All user preferences in one DataStore.
 */
class SettingsRepository(private val context: Context) {

    // These key strings are what identify each value on disk. Renaming one leaves the old value
    // stranded, and the read falls back to its default. Enum settings are stored as their name
    // strings.
    companion object {
        private val UNIT_SYSTEM = stringPreferencesKey("unit_system")
        private val HEIGHT_UNIT = stringPreferencesKey("height_unit")
        private val WEIGHT_UNIT = stringPreferencesKey("weight_unit")
        private val LARGER_CONTROLS = booleanPreferencesKey("larger_controls")
        private val HAPTIC_FEEDBACK = booleanPreferencesKey("haptic_feedback")
        private val SHARE_ACTIVITY_DATA = booleanPreferencesKey("share_activity_data")
        private val REMINDERS_ENABLED = booleanPreferencesKey("workout_reminders_enabled")
        /**
         * If nothing has been stored, the read defaults give a reminder time of 18:00.
         */
        private val REMINDER_HOUR = intPreferencesKey("workout_reminder_hour")
        private val REMINDER_MINUTE = intPreferencesKey("workout_reminder_minute")
        private val QUICK_START = stringPreferencesKey("quick_start_activity")
        private val HISTORY_NEWEST_FIRST = booleanPreferencesKey("history_newest_first")
        /**
         * Stored as a Long. Unset reads as 0.
         */
        private val INBOX_LAST_SEEN_AT = longPreferencesKey("inbox_last_seen_at")
        private val STEP_NOTIFICATION = booleanPreferencesKey("step_notification")
        private val SIMPLE_NOTIFICATIONS = booleanPreferencesKey("simple_notifications")
        private val FRIEND_NOTIFICATIONS = booleanPreferencesKey("friend_notifications")
        // The user's own size for the hydration glass.
        private val GLASS_SIZE_ML = intPreferencesKey("glass_size_ml")
        // Indoor-workout coaching; the goal is in minutes.
        private val INDOOR_COACH = stringPreferencesKey("indoor_coach")
        private val INDOOR_GOAL_MINUTES = intPreferencesKey("indoor_goal_minutes")
        private val AUTO_PAUSE = booleanPreferencesKey("auto_pause")
        // Share-card personalisation. The quote name stays nullable.
        private val SHARE_QUOTE = booleanPreferencesKey("share_quote")
        private val SESSION_QUOTE = stringPreferencesKey("share_session_quote")
        private val CUSTOM_QUOTE = stringPreferencesKey("share_custom_quote")
        private val CUSTOM_QUOTE_NAME = stringPreferencesKey("share_custom_quote_name")
        private val CUSTOM_QUOTE_SIGNED = booleanPreferencesKey("share_custom_quote_signed")
        private val SHARE_SHOW_DATE = booleanPreferencesKey("share_show_date")
        // Share-card style and background. Blur is a percent, clamped to 0..100 on read.
        private val SHARE_STYLE = stringPreferencesKey("share_style")
        private val SHARE_SHOW_AVATAR = booleanPreferencesKey("share_show_avatar")
        private val SHARE_THEME = stringPreferencesKey("share_theme")
        private val SHARE_BLUR = intPreferencesKey("share_blur")
        /**
         * These two colour keys have no default. While a key is absent, the matching AppSettings
         * field reads null.
         */
        private val SHARE_ACCENT = intPreferencesKey("share_accent")
        private val SHARE_TEXT = intPreferencesKey("share_text")
        // Theming: a system override plus an accent colour. Both are in AppSettings, so they
        // are synced too.
        private val THEME_MODE = stringPreferencesKey("theme_mode")
        private val ACCENT = stringPreferencesKey("accent")
        private val AVATAR_SHAPE = stringPreferencesKey("avatar_shape")
        /**
         * Order and hidden set are two separate text keys that are always written together, and
         * HomeLayout.parse reads them back as a pair.
         */
        private val HOME_CARD_ORDER = stringPreferencesKey("home_card_order")
        private val HOME_CARDS_HIDDEN = stringPreferencesKey("home_cards_hidden")
    }

    /**
     * Called after any change to a *synced* preference so it can be pushed to the cloud.
     */
    var onSyncedSettingChanged: (suspend () -> Unit)? = null

    // Every emission maps the whole Preferences snapshot at once. If a stored enum name is no
    // longer in the enum, valueOf throws and runCatching turns that into null, so the default
    // applies and the Flow does not fail. heightUnit, weightUnit, shareStyle, shareTheme,
    // shareAccent, shareText and customQuoteName get no default here and stay null while unset.
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { p ->
        AppSettings(
            unitSystem = p[UNIT_SYSTEM]?.let { runCatching { UnitSystem.valueOf(it) }.getOrNull() }
                ?: UnitSystem.METRIC,
            heightUnit = p[HEIGHT_UNIT]?.let { runCatching { HeightUnit.valueOf(it) }.getOrNull() },
            weightUnit = p[WEIGHT_UNIT]?.let { runCatching { WeightUnit.valueOf(it) }.getOrNull() },
            largerControls = p[LARGER_CONTROLS] ?: false,
            hapticFeedback = p[HAPTIC_FEEDBACK] ?: true,
            shareActivityData = p[SHARE_ACTIVITY_DATA] ?: true,
            workoutRemindersEnabled = p[REMINDERS_ENABLED] ?: false,
            reminderHour = p[REMINDER_HOUR] ?: 18,
            reminderMinute = p[REMINDER_MINUTE] ?: 0,
            quickStart = p[QUICK_START]?.let { runCatching { QuickStartActivity.valueOf(it) }.getOrNull() }
                ?: QuickStartActivity.OUTDOOR,
            historyNewestFirst = p[HISTORY_NEWEST_FIRST] ?: true,
            inboxLastSeenAt = p[INBOX_LAST_SEEN_AT] ?: 0L,
            stepNotification = p[STEP_NOTIFICATION] ?: true,
            // Off by default.
            simpleNotifications = p[SIMPLE_NOTIFICATIONS] ?: false,
            friendNotifications = p[FRIEND_NOTIFICATIONS] ?: true,
            glassSizeMl = p[GLASS_SIZE_ML] ?: 250,
            indoorCoach = p[INDOOR_COACH]?.let { runCatching { CoachStyle.valueOf(it) }.getOrNull() }
                ?: CoachStyle.OFF,
            indoorGoalMinutes = p[INDOOR_GOAL_MINUTES] ?: 0,
            autoPause = p[AUTO_PAUSE] ?: true,
            shareQuote = p[SHARE_QUOTE] ?: true,
            sessionQuote = p[SESSION_QUOTE]?.let { runCatching { SessionQuote.valueOf(it) }.getOrNull() }
                ?: SessionQuote.ANIME,
            customQuote = p[CUSTOM_QUOTE] ?: "",
            customQuoteName = p[CUSTOM_QUOTE_NAME],
            customQuoteSigned = p[CUSTOM_QUOTE_SIGNED] ?: true,
            shareShowDate = p[SHARE_SHOW_DATE] ?: true,
            shareStyle = p[SHARE_STYLE]?.let { runCatching { ShareCardStyle.valueOf(it) }.getOrNull() },
            shareShowAvatar = p[SHARE_SHOW_AVATAR] ?: true,
            shareTheme = p[SHARE_THEME]?.let { runCatching { ShareCardTheme.valueOf(it) }.getOrNull() },
            shareBlur = (p[SHARE_BLUR] ?: 0).coerceIn(0, 100),
            shareAccent = p[SHARE_ACCENT],
            shareText = p[SHARE_TEXT],
            themeMode = p[THEME_MODE]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
                ?: ThemeMode.SYSTEM,
            accent = p[ACCENT]?.let { runCatching { AccentColor.valueOf(it) }.getOrNull() }
                ?: AccentColor.LAVENDER,
            homeLayout = HomeLayout.parse(p[HOME_CARD_ORDER], p[HOME_CARDS_HIDDEN]),
            avatarShape = p[AVATAR_SHAPE]?.let { runCatching { AvatarShape.valueOf(it) }.getOrNull() }
                ?: AvatarShape.CIRCLE,
        )
    }

    // Each setter that uses editSynced writes the store first and only then runs the listener. A
    // listener that calls current() therefore already sees the new value.
    suspend fun setUnitSystem(value: UnitSystem) = editSynced { it[UNIT_SYSTEM] = value.name }
    // Both units are set in a single edit, so no reader ever sees a new height unit next to an old
    // weight unit.
    suspend fun setBodyUnits(height: HeightUnit, weight: WeightUnit) = editSynced {
        it[HEIGHT_UNIT] = height.name
        it[WEIGHT_UNIT] = weight.name
    }
    /** Height alone, without touching the weight unit. */
    suspend fun setHeightUnit(value: HeightUnit) = editSynced { it[HEIGHT_UNIT] = value.name }
    suspend fun setLargerControls(value: Boolean) = editSynced { it[LARGER_CONTROLS] = value }
    suspend fun setHapticFeedback(value: Boolean) = editSynced { it[HAPTIC_FEEDBACK] = value }
    suspend fun setShareActivityData(value: Boolean) = editSynced { it[SHARE_ACTIVITY_DATA] = value }
    suspend fun setQuickStart(value: QuickStartActivity) = editSynced { it[QUICK_START] = value.name }
    suspend fun setHistoryNewestFirst(value: Boolean) = editSynced { it[HISTORY_NEWEST_FIRST] = value }
    suspend fun setInboxLastSeenAt(value: Long) = editSynced { it[INBOX_LAST_SEEN_AT] = value }
    suspend fun setGlassSize(ml: Int) = editSynced { it[GLASS_SIZE_ML] = ml }
    /** Cloud-synced. */
    suspend fun setThemeMode(value: ThemeMode) = editSynced { it[THEME_MODE] = value.name }
    suspend fun setAccent(value: AccentColor) = editSynced { it[ACCENT] = value.name }
    /** Cloud-synced like the accent. */
    suspend fun setAvatarShape(value: AvatarShape) = editSynced { it[AVATAR_SHAPE] = value.name }

    /** One edit writes both keys. */
    suspend fun setHomeLayout(value: HomeLayout) = editSynced {
        // orderText and hiddenText write the text forms that HomeLayout.parse reads back in
        // settings.
        it[HOME_CARD_ORDER] = value.orderText()
        it[HOME_CARDS_HIDDEN] = value.hiddenText()
    }

    // Device-local: none of these call onSyncedSettingChanged.
    suspend fun setStepNotification(value: Boolean) = edit { it[STEP_NOTIFICATION] = value }
    suspend fun setFriendNotifications(value: Boolean) = edit { it[FRIEND_NOTIFICATIONS] = value }
    suspend fun setSimpleNotifications(value: Boolean) = edit { it[SIMPLE_NOTIFICATIONS] = value }
    // Stored by name. A name that later fails to parse reads back as CoachStyle.OFF.
    suspend fun setIndoorCoach(value: CoachStyle) = edit { it[INDOOR_COACH] = value.name }
    suspend fun setIndoorGoalMinutes(value: Int) = edit { it[INDOOR_GOAL_MINUTES] = value }
    suspend fun setAutoPause(value: Boolean) = edit { it[AUTO_PAUSE] = value }

    // Share-card personalisation, device-local.
    suspend fun setShareQuote(value: Boolean) = edit { it[SHARE_QUOTE] = value }
    suspend fun setSessionQuote(value: SessionQuote) = edit { it[SESSION_QUOTE] = value.name }
    suspend fun setCustomQuote(value: String) = edit { it[CUSTOM_QUOTE] = value }
    // Stored exactly as given, so an empty string stays empty. The name reads as null only while
    // the key is absent, for example after clearAll.
    suspend fun setCustomQuoteName(value: String) = edit { it[CUSTOM_QUOTE_NAME] = value }
    suspend fun setCustomQuoteSigned(value: Boolean) = edit { it[CUSTOM_QUOTE_SIGNED] = value }
    suspend fun setShareShowDate(value: Boolean) = edit { it[SHARE_SHOW_DATE] = value }
    suspend fun setShareStyle(value: ShareCardStyle) = edit { it[SHARE_STYLE] = value.name }
    suspend fun setShareShowAvatar(value: Boolean) = edit { it[SHARE_SHOW_AVATAR] = value }
    suspend fun setShareTheme(value: ShareCardTheme) = edit { it[SHARE_THEME] = value.name }
    // The value is stored without clamping, and only the read clamps it. A stored 150 still reads
    // back as 100.
    suspend fun setShareBlur(value: Int) = edit { it[SHARE_BLUR] = value }
    // A null colour removes the key rather than storing a value.
    suspend fun setShareColours(value: ShareCardColours) = edit {
        // Removing the key rather than storing a value is what lets the settings Flow report null
        // for a colour that is not set.
        if (value.accent != null) it[SHARE_ACCENT] = value.accent else it.remove(SHARE_ACCENT)
        if (value.text != null) it[SHARE_TEXT] = value.text else it.remove(SHARE_TEXT)
    }

    /** Apply settings pulled down from the cloud — writes locally without echoing back up. */
    suspend fun applyFromCloud(s: AppSettings) = edit { p ->
        p[UNIT_SYSTEM] = s.unitSystem.name
        // The elvis branch runs remove only when heightUnit is null. A cloud copy with no unit
        // therefore clears the local one instead of leaving it as it was; the next line does the
        // same for weight.
        s.heightUnit?.let { p[HEIGHT_UNIT] = it.name } ?: p.remove(HEIGHT_UNIT)
        s.weightUnit?.let { p[WEIGHT_UNIT] = it.name } ?: p.remove(WEIGHT_UNIT)
        p[LARGER_CONTROLS] = s.largerControls
        p[HAPTIC_FEEDBACK] = s.hapticFeedback
        p[SHARE_ACTIVITY_DATA] = s.shareActivityData
        p[QUICK_START] = s.quickStart.name
        p[HISTORY_NEWEST_FIRST] = s.historyNewestFirst
        p[INBOX_LAST_SEEN_AT] = s.inboxLastSeenAt
        p[GLASS_SIZE_ML] = s.glassSizeMl
        // The reminder fields are synced too. Of the setters, only setWorkoutReminder writes them,
        // and it goes through editSynced.
        p[REMINDERS_ENABLED] = s.workoutRemindersEnabled
        p[REMINDER_HOUR] = s.reminderHour
        p[REMINDER_MINUTE] = s.reminderMinute
        p[THEME_MODE] = s.themeMode.name
        p[ACCENT] = s.accent.name
        p[AVATAR_SHAPE] = s.avatarShape.name
        p[HOME_CARD_ORDER] = s.homeLayout.orderText()
        p[HOME_CARDS_HIDDEN] = s.homeLayout.hiddenText()
    }

    /** Back to defaults, with no sync echo. */
    suspend fun clearAll() {
        // clear drops every key, including device-local ones such as the share-card and
        // notification settings, so each value reads back as its default in the settings Flow.
        context.settingsDataStore.edit { it.clear() }
    }

    /**
     * Switch to a new account on a signed-in device. The settings written by [applyFromCloud]
     * reset to defaults without echoing back up; the keys it doesn't write carry over.
     */
    suspend fun resetForNextAccount() {
        // Takes one snapshot of the store before anything is written.
        val wasCounting = current().stepNotification
        // Every field not named here comes from the AppSettings constructor defaults, and
        // applyFromCloud writes those over all the synced keys.
        applyFromCloud(AppSettings(stepNotification = wasCounting))
    }

    // All three keys land in one edit. Hour and minute are stored without a range check; the read
    // defaults of 18 and 0 apply only while the keys are unset.
    suspend fun setWorkoutReminder(enabled: Boolean, hour: Int, minute: Int) = editSynced {
        it[REMINDERS_ENABLED] = enabled
        it[REMINDER_HOUR] = hour
        it[REMINDER_MINUTE] = minute
    }

    // first collects a single emission and then cancels, so the result reflects the store at the
    // time of the call.
    suspend fun current(): AppSettings = settings.first()

    // DataStore.edit runs the block on a mutable copy and commits it atomically. All keys set in
    // one block are saved together, and an exception in the block leaves the store unchanged.
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.settingsDataStore.edit { block(it) }
    }

    /** Edit a synced setting and notify the cloud sync layer so it gets pushed. */
    private suspend fun editSynced(block: (MutablePreferences) -> Unit) {
        // The listener runs only after edit returns. If edit throws, the listener is skipped.
        // While onSyncedSettingChanged is null the write still happens, but no listener is called.
        edit(block)
        onSyncedSettingChanged?.invoke()
    }
}
