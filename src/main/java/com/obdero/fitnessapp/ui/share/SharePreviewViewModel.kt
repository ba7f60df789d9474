package com.obdero.fitnessapp.ui.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.achievement.AchievementQuotes
import com.obdero.fitnessapp.goal.TodaySummary
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.quotes.Quote
import com.obdero.fitnessapp.share.Box
import com.obdero.fitnessapp.share.RouteFrame
import com.obdero.fitnessapp.share.RouteView
import com.obdero.fitnessapp.share.SessionQuote
import com.obdero.fitnessapp.share.ShareArt
import com.obdero.fitnessapp.share.ShareBackground
import com.obdero.fitnessapp.share.ShareBlur
import com.obdero.fitnessapp.share.ShareCardColours
import com.obdero.fitnessapp.share.ShareCardContent
import com.obdero.fitnessapp.share.ShareCardFormat
import com.obdero.fitnessapp.share.ShareCardRenderer
import com.obdero.fitnessapp.share.ShareCardStyle
import com.obdero.fitnessapp.share.ShareCardTheme
import com.obdero.fitnessapp.share.ShareFonts
import com.obdero.fitnessapp.share.ShareGeometry
import com.obdero.fitnessapp.share.ShareIdentity
import com.obdero.fitnessapp.share.ShareLevel
import com.obdero.fitnessapp.share.SharePhoto
import com.obdero.fitnessapp.share.ShareReadability
import com.obdero.fitnessapp.share.ShareStat
import com.obdero.fitnessapp.track.RouteSimplifier
import com.obdero.fitnessapp.track.TrackPoint
import com.obdero.fitnessapp.ui.cardio.sessionDistanceLine
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.units.Units
import com.obdero.fitnessapp.xp.LevelRepository
import com.obdero.fitnessapp.xp.LevelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.share.ShareCardExporter

private val DETECTED_TITLES = setOf("Outdoor run", "Outdoor walk", "Walk + run")

fun shareActivity(s: CardioSession): String =
    // The segment title comes first. Failing that, the session's own title is
    // used only when it is one of the DETECTED_TITLES; anything else falls
    // through to the generic activity name.
    SessionSegments.title(s.segmentList)
        ?: s.title.takeIf { it in DETECTED_TITLES }
        ?: ActivityNames.of(s.type, s.activityKind)

/**
 * Null when unsigned or the trimmed name is empty; otherwise a dash and the trimmed name, so "
 * Coach " gives "— Coach".
 */
fun quoteCredit(name: String, signed: Boolean): String? =
    name.trim().takeIf { signed && it.isNotEmpty() }?.let { "— $it" }

/**
 * Builds a share card from a cardio session, an achievement, or today's summary, and renders
 * preview and export bitmaps through [ShareCardRenderer].
 */
class SharePreviewViewModel(
    internal val app: FitnessApplication,
    private val kind: ShareKind,
    private val id: Long,
) : ViewModel() {

    internal val renderer = ShareCardRenderer(
        logo = loadLogo(),
        fonts = ShareFonts.load(app),
        art = { badgeId -> ShareArt.badge(app, badgeId) },
    )

    val content = MutableStateFlow<ShareCardContent?>(null)
    val format: MutableStateFlow<ShareCardFormat> = MutableStateFlow(ShareCardFormat.STORY)

    // -------------------------------------------------------------------------
    // Background (Preset or Photo chosen by the user)
    // -------------------------------------------------------------------------

    val theme = MutableStateFlow(ShareCardTheme.MIDNIGHT)

    /** The chosen photo and its un-blurred bitmap. Null means fall back to a preset gradient. */
    val photo = MutableStateFlow<PickedPhoto?>(null)

    /** Blur strength, 0 to 100. Persisted. */
    val blur = MutableStateFlow(0)

    // Card colour overrides, null meaning the renderer's own choice. Restored in init.
    val colours = MutableStateFlow(ShareCardColours())

    // Blurred bitmaps, keyed by the inputs that produced them.
    private val blurCache = BlurCache()

    /** The latest blurred photo, paired with the inputs that produced it so a stale one is not reused. */
    internal val blurredPhoto = MutableStateFlow<Pair<BlurKey, Bitmap>?>(null)

    // -- Card style (style state lives in [ShareStyleChooser]) -------------------------------

    private val styleChooser = ShareStyleChooser(
        // Achievement cards offer every style; other cards only the classic and bold looks.
        styles = if (kind == ShareKind.ACHIEVEMENT) ShareCardStyle.entries
            else listOf(ShareCardStyle.CLASSIC, ShareCardStyle.BOLD),
        default = if (kind == ShareKind.ACHIEVEMENT) ShareCardStyle.ANIME else ShareCardStyle.CLASSIC,
        levelStatus = { levelRepository?.current() ?: LevelStatus() },
        remember = { app.settingsRepository.setShareStyle(it) },
        say = { message.value = it },
    )

    val hasStyles: Boolean = true

    val style: StateFlow<ShareCardStyle>
        get() = styleChooser.style

    // -- Profile, avatar, and identity pill -------------------------------

    val level: StateFlow<LevelStatus> = (app.signedInSession()?.levelRepository?.observe()
        ?: flowOf(LevelStatus()))
        .stateIn(viewModelScope, SharingStarted.Eagerly, LevelStatus())

    /** This user's level as the card shows it. Null while loading. */
    internal val shareLevel: StateFlow<ShareLevel?> = LevelStatusToShareLevelFlow(level)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Avatar from the profile photo and level frame, null when there is neither. */
    private val avatar: StateFlow<Bitmap?> = level.mapLatest { status ->
        val profile = app.userProfileRepository.getProfile()
        // No photo and no frame means no avatar bitmap is built at all.
        if (profile?.photoJpeg == null && status.frame == null) null
        else AvatarRenderer(this, profile, status).render()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** True when there is an avatar to put on the card. */
    val hasAvatar: StateFlow<Boolean> = avatar.map { it != null }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val showAvatar = MutableStateFlow(true)

    /** The identity the card stamps, or null to leave it off. */
    internal val identity: StateFlow<ShareIdentity?> = combine(
        avatar,
        showAvatar,
    ) { bitmap, show ->
        if (show) bitmap?.let { ShareIdentity(it) } else null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // -- Route pan and zoom framing ------------------------------------------

    val routeView = MutableStateFlow(RouteView())

    /** The latest map frame from the renderer; route gestures are applied against it. */
    @Volatile
    private var mapFrame: RouteFrame.Frame? = null

    /** True when the card has a route to frame, drives whether the layout step is offered. */
    val hasRoute: StateFlow<Boolean> = content.map { (it as? ShareCardContent.Session)?.route?.isNotEmpty() == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // -- Date stamp and quote ---------------------------------------------

    /** Whether the date stamp shows on the card, the user can turn it off. Persisted. */
    val showDate = MutableStateFlow(true)

    /** True when the card has a quote to offer, drives whether the quote controls show. */
    val hasQuote: StateFlow<Boolean> = content.map {
        // A session always offers quote controls, for the app, custom or no quote. An achievement
        // offers them only when it came with a quote.
        it is ShareCardContent.Session || (it is ShareCardContent.Achievement && it.quote != null)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Whether the quote shows on the card, the user can turn it off. Persisted. */
    val showQuote = MutableStateFlow(true)

    /** True for a cardio session card. */
    val isSession: Boolean = kind == ShareKind.SESSION

    /** Which quote the session card shows. Persisted. */
    val sessionQuote = MutableStateFlow(SessionQuote.ANIME)

    /** The user's own quote. Persisted, empty until they write one. */
    val customQuote = MutableStateFlow("")

    /** The quote's credit, pre-filled with the account name and editable. Persisted. */
    val quoteName = MutableStateFlow("")

    /** Whether the quote is credited to [quoteName]. Persisted. */
    val quoteSigned = MutableStateFlow(true)

    /**
     * Resolves the quote/session-UI choices shown by the editor and copied onto exports. Keeping
     * the composition here lets both call the same synchronous [withQuoteChoice] transform.
     */
    private val quoteChoice = combine(
        combine(showQuote, sessionQuote, customQuote) { show, session, custom -> Triple(show, session, custom) },
        quoteName,
        quoteSigned,
        showDate,
        routeView,
    ) { (show, session, custom), name, signed, date, view ->
        QuoteChoice(
            achievement = show,
            session = if (show) session else SessionQuote.NONE,
            custom = custom,
            credit = name.trim().takeIf { signed && it.isNotEmpty() },
            showDate = date,
            routeView = view,
        )
    }

    // -------------------------------------------------------------------------
    // Preview render + render-dependent gates ([ShareReadability])
    // -------------------------------------------------------------------------

    /** True while an image is rendering, so the buttons can be disabled. */
    val busy: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** Transient one-off message (save result, picker failure), shown then cleared. */
    val message: MutableStateFlow<String?> = MutableStateFlow<String?>(null)

    /** The chosen background, Photo (with blur) or Preset, for the preview and export. */
    private val background: Flow<ShareBackground> = combine(
        theme,
        photo,
        blurredPhoto,
    ) { t, p, blurred ->
        if (p == null) {
            ShareBackground.Gradient(t)
        } else {
            // Only the source bitmap is compared, by identity. While a new blur value or format is
            // still being processed, the previous blur of the same photo stays on screen. A newly
            // picked photo shows unblurred until its own blur arrives.
            ShareBackground.Photo(blurred?.takeIf { it.first.source === p.bitmap }?.second ?: p.bitmap, p.crop)
        }
    }

    /**
     * The card and render result of the latest preview render. The classic-style legibility
     * gate runs the sampler against these, see [ShareReadability].
     */
    private val lastCard = MutableStateFlow<Pair<Card, ShareCardRenderer.Result>?>(null)

    /**
     * mapLatest cancels an in-flight render when any input changes. WhileSubscribed(5_000) stops
     * rendering five seconds after the last collector leaves. Null content is filtered out, so
     * nothing renders until load() finishes.
     */
    val preview: StateFlow<Preview?> = combine(
        combine(content.filterNotNull(), quoteChoice) { c, q -> withQuoteChoice(c, q) },
        format,
        background,
        combine(style, colours) { s, c -> s to coloursFor(s, c) },
        combine(identity, shareLevel) { i, l -> i to l },
    ) { cardContent, cardFormat, cardBackground, (cardStyle, cardColours), who ->
        Card(
            content = cardContent,
            format = cardFormat,
            background = cardBackground,
            style = cardStyle,
            colours = cardColours,
        ) to who
    }
        .mapLatest { (card, who) ->
            val (identityNow, levelNow) = who
            // The card already carries its quote, resolved by [quoteChoice] upstream,
            // see [withQuoteChoice].
            val result = renderer.render(
                content = card.content,
                format = card.format,
                background = card.background,
                scale = PREVIEW_SCALE,
                style = card.style,
                identity = identityNow,
                level = levelNow,
                colours = card.colours,
            )
            // Frame after the render: the map area comes from it.
            onMapFrame(result.mapFrame)
            // Published after the render so the readability gate samples exactly the card and
            // areas that were drawn.
            lastCard.value = card to result
            // The map's on-card rect, the layout gesture hit-tests touches against it.
            Preview(result.bitmap, result.mapArea)
        }
        .flowOn(Dispatchers.Default) // keep the bitmap build off the main thread
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** True when the classic session card's text is hard to read against its backdrop. */
    val hardToRead: StateFlow<Boolean> = lastCard.debounce(250L).mapLatest { last ->
            if (last == null) {
                false
            } else {
                // Samples the backdrop behind the stats and hero text at a reduced scale.
                val (card, result) = last
                // The gate applies only to the classic session card. Every other card reports
                // readable.
                if (card.style != ShareCardStyle.CLASSIC || card.content !is ShareCardContent.Session) {
                    false
                } else {
                    // Only the background is rendered here, at CHECK_SCALE (0.25), a quarter of
                    // full size. The text and accent fall back to white and the renderer's default
                    // accent, as the card draws them.
                    val decoded = renderer.renderBackground(card.format, card.background, CHECK_SCALE)
                    ShareReadability.check(
                        background = decoded,
                        scale = CHECK_SCALE,
                        statsArea = result.statsArea,
                        heroArea = result.heroArea,
                        text = card.colours.text ?: Color.WHITE,
                        accent = card.colours.accent ?: ShareCardRenderer.defaultAccent(card.background),
                    ).hardToRead
                }
            }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // The app's own quote for a session card, picked when the session loads.
    private var sessionAppQuote: Quote? = null

    init {
        viewModelScope.launch {
            val settings = app.settingsRepository.current()
            showQuote.value = settings.shareQuote
            sessionQuote.value = settings.sessionQuote
            customQuote.value = settings.customQuote
            quoteSigned.value = settings.customQuoteSigned
            showDate.value = settings.shareShowDate
            showAvatar.value = settings.shareShowAvatar
            styleChooser.restore(settings.shareStyle)
            settings.shareTheme?.let { theme.value = it }
            // Blur, 0 is a valid choice (the sharpest), so a stored value is taken as read.
            blur.value = settings.shareBlur
            // Accent and text, persisted as ARGB, absent means the palette's own choice.
            colours.value = ShareCardColours(settings.shareAccent, settings.shareText)
            // Default to the saved credit, else the profile name, else the account's display name.
            quoteName.value = settings.customQuoteName
                ?: withContext(Dispatchers.IO) { app.userProfileRepository.getProfile()?.fullName }?.ifEmpty { null }
                ?: app.authRepository.currentUser?.displayName?.trim().orEmpty()
            // Runs last, after every choice is restored, so the first preview already reflects the
            // saved settings. load() also sets sessionAppQuote before content is assigned, so
            // withQuoteChoice sees it.
            content.value = load()
        }

        // Debounced so a blur drag does not blur every step. [blurredPhoto] carries the inputs
        // and the result together, so the renderer reads the pair whole, bitmap and key matched
        // up, never one render's photo with another's blur.
        viewModelScope.launch {
            // A null photo yields a null key, which clears blurredPhoto. Because of collectLatest,
            // a newer key cancels the pending assignment, so an older blur never overwrites a
            // newer one.
            combine(photo, blur.debounce(BLUR_DEBOUNCE_MS), format) { p, value, f ->
                p?.let { BlurKey(it.bitmap, value, f) }
            }.collectLatest { key ->
                blurredPhoto.value = key?.let { it to withContext(Dispatchers.Default) { blurred(it) } }
            }
        }
    }

    /** Picking a preset clears any photo, it is one or the other. */
    fun selectTheme(t: ShareCardTheme) {
        // The photo is cleared before the theme is set, so any intermediate state is a gradient,
        // never the old photo.
        photo.value = null
        theme.value = t
        viewModelScope.launch { app.settingsRepository.setShareTheme(t) }
    }

    /** Live blur strength, 0 to 100. Cheap to move, the bitmap is cached per value. */
    fun setBlur(value: Int) {
        // Clamped to 0..100 because the value feeds the blur radius and the cache key.
        blur.value = value.coerceIn(0, 100)
    }

    /** Saves the blur as a personal preference, so every choice of photo inherits it. */
    fun saveBlur() {
        // The value is read now, so the saved value is the one at call time, not at launch.
        val value = blur.value
        viewModelScope.launch { app.settingsRepository.setShareBlur(value) }
    }

    /** Accent colour override, null resets to the palette's own choice. */
    fun setAccent(argb: Int?) = setColours(colours.value.copy(accent = argb))

    /** Text colour override, null or white resets to the renderer's own choice. */
    fun setTextColour(argb: Int?) = setColours(colours.value.copy(text = argb?.takeIf { it != Color.WHITE }))

    private fun setColours(value: ShareCardColours) {
        colours.value = value
        viewModelScope.launch { app.settingsRepository.setShareColours(value) }
    }

    // Colour overrides apply to the classic session card only; every other card gets the defaults.
    internal fun coloursFor(style: ShareCardStyle, c: ShareCardColours): ShareCardColours =
        if (kind == ShareKind.SESSION && style == ShareCardStyle.CLASSIC) c else ShareCardColours()

    /** Colours are offered for the session card only. */
    val showsColours: Boolean
        get() = kind == ShareKind.SESSION

    /** Blurs the photo for the key, cached so each input is blurred once. */
    internal fun blurred(key: BlurKey): Bitmap {
        // The lock is held only for the lookup and the store, not while blurring. Two callers
        // asking for the same key at once may each blur it, and the later store wins.
        val cached = synchronized(blurCache) { blurCache[key] }
        if (cached != null) return cached
        val start = System.nanoTime()
        val radius = ShareBlur.photoRadius(
            key.value,
            key.source.width,
            key.source.height,
            key.format.width,
            key.format.height,
        )
        // Value 0 returns the source itself, so the cached bitmap is the same instance as
        // key.source. The radius is still computed, for the log line only.
        val result = if (key.value == 0) key.source else ShareBlur.blur(key.source, radius)
        Log.d(
            "ShareBlur",
            "blur ${key.value} (${"%.1f".format(radius)} px) on ${key.source.width}x${key.source.height}: " +
                "${(System.nanoTime() - start) / 1_000_000L} ms",
        )
        synchronized(blurCache) { blurCache[key] = result }
        return result
    }

    /**
     * Looked up on each access, so it follows the current sign-in.
     */
    private val levelRepository: LevelRepository?
        get() = app.signedInSession()?.levelRepository

    /** The styles this card offers. */
    val styles: List<ShareCardStyle>
        get() = styleChooser.styles

    /** Selects the style through [ShareStyleChooser]. */
    fun selectStyle(s: ShareCardStyle) {
        viewModelScope.launch { styleChooser.select(s) }
    }

    fun setShowAvatar(value: Boolean) {
        showAvatar.value = value
        viewModelScope.launch { app.settingsRepository.setShareShowAvatar(value) }
    }

    /** Pans and zooms the route from a gesture, applied against the last drawn map frame. */
    fun adjustRoute(centroidX: Float, centroidY: Float, panX: Float, panY: Float, zoom: Float) {
        // Gestures that arrive before the first map frame is drawn are dropped.
        val frame = mapFrame ?: return
        routeView.value = RouteFrame.transform(frame, routeView.value, centroidX, centroidY, panX, panY, zoom)
    }

    private fun onMapFrame(frame: RouteFrame.Frame?) {
        if (frame == null) return
        mapFrame = frame
        // Because routeView feeds quoteChoice and so the preview, writing a changed value causes
        // one more render. That render clamps to the same view and writes nothing, which ends the
        // cycle.
        val clamped = RouteFrame.clamp(frame, routeView.value)
        if (clamped != routeView.value) {
            routeView.value = clamped
        }
    }

    fun resetRoute() {
        routeView.value = RouteView()
    }

    fun setShowDate(value: Boolean) {
        showDate.value = value
        viewModelScope.launch { app.settingsRepository.setShareShowDate(value) }
    }

    fun setShowQuote(value: Boolean) {
        showQuote.value = value
        viewModelScope.launch { app.settingsRepository.setShareQuote(value) }
    }

    fun setSessionQuote(value: SessionQuote) {
        sessionQuote.value = value
        viewModelScope.launch { app.settingsRepository.setSessionQuote(value) }
    }

    fun setCustomQuote(value: String) {
        // Capped at 140 UTF-16 chars before it is stored or shown.
        val text = value.take(MAX_CUSTOM_QUOTE)
        customQuote.value = text
        viewModelScope.launch { app.settingsRepository.setCustomQuote(text) }
    }

    fun setQuoteName(value: String) {
        // Capped at 40 UTF-16 chars.
        val text = value.take(MAX_QUOTE_NAME)
        quoteName.value = text
        viewModelScope.launch { app.settingsRepository.setCustomQuoteName(text) }
    }

    fun setQuoteSigned(value: Boolean) {
        quoteSigned.value = value
        viewModelScope.launch { app.settingsRepository.setCustomQuoteSigned(value) }
    }

    /** Applies the quote, date and route choices to the loaded card. */
    private fun withQuoteChoice(c: ShareCardContent, q: QuoteChoice): ShareCardContent = when (c) {
        is ShareCardContent.Achievement -> if (q.achievement) c else c.copy(quote = null, quoteCredit = null)
        is ShareCardContent.Session -> {
            // The date is dropped first, then the current routeView is copied on every time, so
            // export and preview share the same framing.
            val dated = (if (q.showDate) c else c.copy(date = null)).copy(routeView = q.routeView)
            when (q.session) {
                SessionQuote.NONE -> dated.copy(quote = null, quoteCredit = null)
                SessionQuote.ANIME -> dated.copy(
                    quote = sessionAppQuote?.text,
                    quoteCredit = sessionAppQuote?.attribution,
                )
                // A blank custom quote shows no quote at all, rather than an empty one with a
                // credit.
                SessionQuote.CUSTOM -> q.custom.trim().takeIf { it.isNotEmpty() }
                    ?.let { dated.copy(quote = it, quoteCredit = q.credit) }
                    ?: dated.copy(quote = null, quoteCredit = null)
            }
        }
        else -> c
    }

    // -------------------------------------------------------------------------
    // Photo and export
    // -------------------------------------------------------------------------

    /** The background for a full-size export, blurring the photo if it is not cached yet. */
    internal fun exportBackground(): ShareBackground {
        val p = photo.value ?: return ShareBackground.Gradient(theme.value)
        // Runs inside the export's Dispatchers.Default block. When this key is not cached, the
        // full blur runs synchronously here.
        return ShareBackground.Photo(blurred(BlurKey(p.bitmap, blur.value, format.value)), p.crop)
    }

    /** Loads a chosen photo, then makes it the background. */
    fun setPhoto(uri: Uri) {
        viewModelScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                runCatching {
                    // A null stream, a failed decode or any exception all leave bitmap null and
                    // show the message.
                    app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }
            if (bitmap == null) {
                message.value = "Couldn't open that photo"
            } else {
                // A new photo starts from the default crop for its own size.
                photo.value = PickedPhoto(bitmap, SharePhoto(bitmap.width, bitmap.height))
            }
        }
    }

    /** Removes the photo and returns to the current preset gradient. */
    fun clearPhoto() {
        photo.value = null
    }

    /** Moves the photo under the fixed format crop by a drag, in card pixels. */
    fun dragPhoto(dx: Float, dy: Float) {
        val current = photo.value ?: return
        val fmt = format.value
        // The drag is recomputed against the current format's width and height.
        photo.value = PickedPhoto(
            current.bitmap,
            ShareGeometry.dragFocus(current.crop, fmt.width, fmt.height, dx, dy),
        )
    }

    fun share(context: Context) = export { bitmap, name ->
        shareCard(context, this, bitmap, name)
    }

    /** Renders the card and saves it to the public Pictures/TheODU album. */
    fun saveToGallery() {
        export { bitmap, name ->
            val uri = withContext(Dispatchers.IO) { saveToGalleryUri(bitmap, name) }
            message.value = if (uri != null) "Saved to Pictures/TheODU" else "Couldn't save the image"
        }
    }

    fun messageShown() {
        message.value = null
    }

    /**
     * Renders the full-size image off the main thread and hands it to [action]. Skipped while one
     * is in flight.
     */
    private fun export(action: suspend (Bitmap, String) -> Unit) {
        // Skipped when content has not loaded or another export is in flight.
        if (content.value == null || busy.value) return
        viewModelScope.launch {
            val rawContent = content.value ?: return@launch
            // Every input to quoteChoice is a StateFlow, so first() returns the current choice at
            // once.
            val quote = quoteChoice.first()
            val renderContent = withQuoteChoice(rawContent, quote)
            busy.value = true
            try {
                val full = withContext(Dispatchers.Default) {
                    // Style is read once so the render and the colour overrides agree.
                    val s = style.value
                    renderer.render(
                        renderContent,
                        format.value,
                        exportBackground(),
                        1f,
                        s,
                        identity.value,
                        shareLevel.value,
                        coloursFor(s, colours.value),
                    ).bitmap
                }
                val ts = System.currentTimeMillis()
                // For example, a session story card becomes "fitnow_session_story_" followed by
                // the current epoch milliseconds.
                val name = "fitnow_${kind.name.lowercase()}_${format.value.name.lowercase()}_$ts"
                action(full, name)
            } finally {
                // Cleared however the export ends, so the buttons never stay disabled.
                busy.value = false
            }
        }
    }

    /** Loads the card content for [kind] and [id], or null when it no longer exists. */
    private suspend fun load(): ShareCardContent? = withContext(Dispatchers.IO) {
        val session = app.session
        val units = app.settingsRepository.current().unitSystem
        when (kind) {
            ShareKind.SESSION -> {
                val s = session.cardioRepository.getCardioSession(id) ?: return@withContext null
                // Points are sorted by timestamp before simplifying, so the route is drawn in
                // travel order. The result keeps only lat and lng pairs.
                val route = RouteSimplifier.simplify(
                    session.cardioRepository.getRoutePoints(id)
                        .sortedBy { it.timestamp }
                        .map { TrackPoint(it.lat, it.lng, it.timestamp) },
                ).map { it.lat to it.lng }
                // A zero or negative average pace is passed as null.
                val pace = Units.pace(s.avgPace.takeIf { it > 0.0 }, units)
                sessionAppQuote = app.quoteRepository.pick(SESSION_QUOTE_TAGS, s.id)
                // The session's distance line is the label only when it contains "Run ". Otherwise
                // the label is "Distance".
                val distanceLabel = sessionDistanceLine(s, units).takeIf { it.contains("Run ") } ?: "Distance"
                ShareCardContent.Session(
                    shareActivity(s),
                    FitDates.long(s.date),
                    ShareStat(
                        distanceLabel,
                        Units.longDistanceValue(s.distanceMeters, units),
                        Units.longDistanceUnit(units),
                    ),
                    listOf(
                        ShareStat("Pace", pace.substringBefore(" "), pace.substringAfter(" ", "")),
                        ShareStat("Time", Units.durationShareCard(s.activeSec)),
                    ),
                    route,
                )
            }
            ShareKind.ACHIEVEMENT -> {
                // One snapshot of the list is taken. Null when the id is gone.
                val a = session.achievementRepository.observeAll().first().firstOrNull { it.id == id }
                    ?: return@withContext null
                val quote = AchievementQuotes.quoteFor(app.quoteRepository, a.id)
                ShareCardContent.Achievement(
                    a.title,
                    a.description,
                    a.id,
                    a.dateUnlocked?.let { "Unlocked " + FitDates.long(it) },
                    quote?.text,
                    quote?.attribution,
                )
            }
            ShareKind.TODAY -> {
                val goals = session.goalRepository.goalsForToday()
                val fixed = goals.filter { !it.isCustom }
                val done = session.goalRepository.observeCompletionsForToday().first().map { it.goalId }.toSet()
                val date = FitDates.long(System.currentTimeMillis())
                val steps = session.dailyStepsRepository.todayStepsNow()
                // Defaults to 5000 when there is no fixed steps goal. toInt() truncates a
                // fractional target.
                val stepGoal = fixed.firstOrNull { it.type == "steps" }?.targetValue?.toInt() ?: TodaySummary.DEFAULT_STEP_GOAL
                val waterMl = session.hydrationRepository.getTodayTotalMl()
                val waterGoalMl = session.waterGoalRepository.current().todayMl
                // Custom goals are left out of both completed and total, so for example 2 of 3
                // fixed goals done reads 2 and 3.
                val completed = fixed.count { it.id in done }
                val total = fixed.size
                val streak = session.goalRepository.observeStreak().first().activeStreakDays()
                ShareCardContent.DailySummary(date, steps, stepGoal, waterMl, waterGoalMl, completed, total, streak)
            }
        }
    }

    private fun loadLogo(): Bitmap? = ShareArt.appIcon(app)

    /**
     * Bitmap does not override equals, so two keys match only for the same bitmap instance with
     * the same blur value and format.
     */
    internal data class BlurKey(
        val source: Bitmap,
        val value: Int,
        val format: ShareCardFormat,
    )

    private companion object {
        const val BLUR_DEBOUNCE_MS = 60L
        const val CHECK_SCALE = 0.25f
        const val MAX_CUSTOM_QUOTE = 140
        const val MAX_QUOTE_NAME = 40
        const val PREVIEW_SCALE = 0.5f

        val SESSION_QUOTE_TAGS = listOf("walking", "journey", "never give up", "limits", "effort")
    }

    class Factory(
        private val app: FitnessApplication,
        private val kind: ShareKind,
        private val id: Long,
    ) : ViewModelProvider.Factory {
        /**
         * Returns this class for any modelClass. The cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SharePreviewViewModel(app, kind, id) as T
    }

    class Preview(
        val bitmap: Bitmap,
        val mapArea: Box?,
    )

    internal data class QuoteChoice(
        val achievement: Boolean,
        val session: SessionQuote,
        val custom: String,
        val credit: String?,
        val showDate: Boolean,
        val routeView: RouteView,
    )
}

/** Writes the bitmap to a file on the IO dispatcher, then opens the system share sheet. */
internal suspend fun shareCard(
    context: Context,
    viewModel: SharePreviewViewModel,
    bitmap: Bitmap,
    name: String,
) {
    val file =
        withContext(Dispatchers.IO) {
            viewModel.writeSharePng(bitmap, name)
        }
    // The share sheet opens on the caller's context, and only after writeSharePng has returned
    // the file.
    ShareCardExporter.share(context, file, "Share")
}
