/*
 * Renders a shareable fitness card (a session, a daily summary or an achievement) into an ARGB
 * bitmap. The work happens in a per-render Frame that owns the canvas. It draws in a fixed order:
 * background, then content, then header, then the optional avatar, then the bold level title. Each
 * layout measures its text first and then places the map, badge or numbers in the space left over.
 * Every drawing helper adds a box to Frame.bounds and text helpers also add a record to
 * Frame.texts. Both lists, plus the map, hero and stats areas, come back in Result so callers can
 * see where content landed.
 */
package com.obdero.fitnessapp.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import com.obdero.fitnessapp.units.Units
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Draws share cards into bitmaps. */
class ShareCardRenderer(
    private val logo: Bitmap?,
    private val fonts: ShareFonts = ShareFonts.SYSTEM,
    /** Achievement artwork, by achievement id. Null → the flat medallion. */
    private val art: (Long) -> Bitmap? = { null },
) {
    /** Italic variant of the regular face, used for quotes. */
    private val quoteFace: Typeface =
        Typeface.create(fonts.regular, Typeface.ITALIC)

    /** Render [content] into an ARGB bitmap for [format]. [scale] downsizes
     *  the render for the live preview without touching the design. */
    fun render(
        content: ShareCardContent,
        format: ShareCardFormat,
        background: ShareBackground,
        scale: Float = 1f,
        style: ShareCardStyle = ShareCardStyle.CLASSIC,
        identity: ShareIdentity? = null,
        level: ShareLevel? = null,
        colours: ShareCardColours = ShareCardColours(),
    ): Result {
        // The bitmap is the format's design size times scale, for example 1080 × 0.5 = 540 px. The
        // size is floored at 1 because Bitmap.createBitmap throws on a zero or negative size,
        // which a tiny scale could produce.
        val bitmap = Bitmap.createBitmap(
            (format.width * scale).toInt().coerceAtLeast(1),
            (format.height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        // A new Canvas draws straight into the bitmap, so after render returns the bitmap holds
        // the finished card.
        val canvas = Canvas(bitmap)
        // Scaling the canvas lets every later coordinate stay in design units. The same layout
        // code therefore serves the full export and the small preview.
        canvas.scale(scale, scale)
        // The bold style replaces the background, header, session layout and title colour as a
        // whole set, so the flag is worked out once here.
        val bold = style == ShareCardStyle.BOLD
        // The bold frame passes BOLD_INK as its accent, so in that style the route line and the
        // accent-coloured text use the ink colour. Classic frames take the explicit colours first
        // and fall back to the background's default accent, white text and the orange start dot.
        val frame = if (bold) Frame(canvas, format, BOLD_INK, bold = true)
            else Frame(
                canvas, format,
                accent = colours.accent ?: accentOf(background),
                textColour = colours.text ?: Color.WHITE,
                startDot = colours.accent ?: ORANGE,
                lightShadow = colours.accent?.let(ShareColours::isDark) ?: false,
            )
        // The background must be drawn first, because every later draw paints over it.
        if (bold) frame.drawBoldBackground() else frame.drawBackground(background)
        // The content type picks the layout. Only sessions have a bold variant, and only
        // achievements have an anime variant. The daily summary always uses the one layout.
        when (content) {
            is ShareCardContent.Session ->
                if (bold) frame.drawSessionBold(content, level) else frame.drawSession(content)
            is ShareCardContent.DailySummary -> frame.drawDaily(content)
            is ShareCardContent.Achievement ->
                if (style == ShareCardStyle.ANIME) frame.drawAchievementAnime(content)
                else frame.drawAchievement(content)
        }
        // The header is drawn after the content so the logo and word-mark stay on top of a route
        // map or an anime starburst that reaches into the top band.
        if (bold) frame.drawBoldHeader() else frame.drawHeader()
        // The avatar draws after the content and the header, so it sits on top.
        if (identity != null) frame.drawIdentity(identity)
        // The level title appears only in bold session cards that carry a level. Its position
        // depends on whether an avatar was drawn, which is why identity != null is passed in.
        if (bold && content is ShareCardContent.Session && level != null) {
            level.title?.let { frame.drawBoldTitle(it, withAvatar = identity != null) }
        }
        // The lists and areas in Result are read from the frame after every draw call has
        // finished, so they cover everything painted on this card.
        return Result(
            bitmap,
            frame.bounds,
            frame.texts,
            frame.mapArea,
            frame.mapFrame,
            frame.heroArea,
            frame.statsArea,
        )
    }

    /** Renders only the background for [format]; it depends only on
     *  (format, background, scale), never on the stats. */
    fun renderBackground(
        format: ShareCardFormat,
        background: ShareBackground,
        scale: Float = 1f,
    ): Bitmap {
        // The bitmap is sized the same way as in render, with the same floor of 1 px, so a cached
        // background lines up with a full render at the same scale.
        val bitmap = Bitmap.createBitmap(
            (format.width * scale).toInt().coerceAtLeast(1),
            (format.height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        // The frame only needs an accent here. No content is drawn, so the bounds and texts it
        // gathers are thrown away.
        val frame = Frame(canvas, format, accentOf(background))
        frame.drawBackground(background)
        return bitmap
    }

    /** Accent for a background's default map/number colour. */
    private fun accentOf(background: ShareBackground): Int =
        ShareCardRenderer.defaultAccent(background)

    /** The rendered bitmap plus where its content, route map, hero number and
     *  stats landed. */
    class Result(
        val bitmap: Bitmap,
        val contentBounds: List<Box>,
        val texts: List<DrawnText>,
        val mapArea: Box? = null,
        val mapFrame: RouteFrame.Frame? = null,
        val heroArea: Box? = null,
        val statsArea: Box? = null,
    )

    /** One text block as drawn. */
    data class DrawnText(
        val text: String,
        val sizePx: Float,
        val lines: Int,
        val ellipsized: Boolean,
    )

    /** Per-render drawing state (the card is the coordinate space). */
    private inner class Frame(
        val canvas: Canvas,
        val format: ShareCardFormat,
        val accent: Int,
        val bold: Boolean = false,
        textColour: Int = Color.WHITE,
        /** The route's start marker colour. */
        val startDot: Int = ORANGE,
        /** The accent is dark, so the route's shadow turns white to stay
         *  separable. */
        val lightShadow: Boolean = false,
    ) {
        /** Text colour. */
        val ink: Int = if (bold) BOLD_INK else textColour
        // Boxes, in design units, of everything drawn except the background. Each helper adds to
        // this list as it draws.
        val bounds = mutableListOf<Box>()
        // One entry per text draw, recording the size it ended up at, its line count and whether
        // it was cut short.
        val texts = mutableListOf<DrawnText>()

        // These four are set only by the layouts that draw a route or numbers. They stay null on
        // daily and achievement cards.
        var mapArea: Box? = null
        var mapFrame: RouteFrame.Frame? = null
        var heroArea: Box? = null
        var statsArea: Box? = null

        /** Text never shrinks below this, whatever the content. */
        fun px(size: Float) = maxOf(MIN_TEXT, size)

        /** Design sizes are tuned at the story format; other formats scale
         *  them down so large type stays comparable. */
        val k: Float = if (format == ShareCardFormat.STORY) 1f else 0.8f
        // Horizontal content limits, taken from the format's inset edges. Most layouts draw
        // between left and right.
        val left: Float = format.safeLeft
        val right: Float = format.safeRight
        val width: Float = right - left
        // The true centre of the card, not of the inset band, used for centred text and badges.
        val centerX: Float = format.width / 2f
        /** Everything below the header band starts here. */
        val headerBottom: Float = format.safeTop + HEADER * k

        // Both gradients and photos fill the whole card, from 0 to the full width and height, and
        // ignore the inset bounds.
        fun drawBackground(background: ShareBackground) {
            val w = format.width.toFloat()
            val h = format.height.toFloat()
            when (background) {
                is ShareBackground.Gradient ->
                    ShareGradientPainter.draw(canvas, background.theme.spec, w, h)
                is ShareBackground.Photo -> {
                    // The photo is cropped to the card's aspect ratio and then stretched to fill
                    // it. The crop comes from ShareGeometry.photoCrop, which is given the stored
                    // crop copied with the photo's pixel width and height.
                    val photo = background.bitmap
                    val crop = ShareGeometry.photoCrop(
                        background.crop.copy(photo.width, photo.height), format.width, format.height,
                    )
                    // The crop's float edges are truncated to whole pixels for the source Rect.
                    // Bitmap filtering smooths the scale-up or scale-down into the full-card
                    // RectF.
                    canvas.drawBitmap(
                        photo, Rect(crop.left.toInt(), crop.top.toInt(), crop.right.toInt(), crop.bottom.toInt()),
                        RectF(0f, 0f, w, h), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                    )
                    // A uniform black wash at alpha 70 of 255 dims the whole photo before the two
                    // edge fades are added.
                    canvas.drawRect(0f, 0f, w, h, Paint().apply { color = Color.argb(70, 0, 0, 0) })
                    // The top 40% fades from black at alpha 170 to clear, so the header reads over
                    // bright photos.
                    canvas.drawRect(
                        0f, 0f, w, h * 0.4f,
                        Paint().apply {
                            shader = LinearGradient(
                                0f, 0f, 0f, h * 0.4f, Color.argb(170, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP,
                            )
                        },
                    )
                    // The lower 65% fades from clear to black at alpha 215, darkening the area
                    // where stats and quotes sit. It overlaps the top fade between 35% and 40% of
                    // the height.
                    canvas.drawRect(
                        0f, h * 0.35f, w, h,
                        Paint().apply {
                            shader = LinearGradient(
                                0f, h * 0.35f, 0f, h, Color.TRANSPARENT, Color.argb(215, 0, 0, 0), Shader.TileMode.CLAMP,
                            )
                        },
                    )
                }
            }
        }

        /** The bold style's own background — [BOLD_TOP] into [BOLD_BOTTOM],
         *  corner to corner, fully opaque. The ShareBackground plays no part. */
        fun drawBoldBackground() {
            // The gradient runs diagonally from the top-left corner to the bottom-right corner.
            // CLAMP keeps the end colours past the ends.
            val w = format.width.toFloat()
            val h = format.height.toFloat()
            canvas.drawRect(
                0f, 0f, w, h,
                Paint().apply {
                    shader = LinearGradient(0f, 0f, w, h, BOLD_TOP, BOLD_BOTTOM, Shader.TileMode.CLAMP)
                },
            )
        }

        /// ---- chrome ----

        /** The profile avatar, top-right of the top band. The logo already
         *  occupies the top-left, so right-aligned never collides with it. */
        fun drawIdentity(identity: ShareIdentity) {
            // The avatar is a square 1.2 times the header height, for example 96 × 1.2 = 115.2 at
            // story size. It is pinned to the top-right corner of the inset band, so it reaches a
            // little below headerBottom.
            val size = HEADER * k
            val top = format.safeTop
            // The right edge is fixed and the box grows leftwards, so the avatar stays flush with
            // the content edge on every format.
            val dst = RectF(right - size * 1.2f, top, right, top + size * 1.2f)
            canvas.drawBitmap(identity.avatar, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            // The avatar counts as content, so callers can see that it covers part of the top
            // band.
            bounds += Box(dst.left, dst.top, dst.right, dst.bottom)
        }

        /** The app logo + wordmark at the top-left of every classic card. */
        fun drawHeader() {
            // The logo is a square of the header height: 96 on story and 76.8 on other formats.
            val size = HEADER * k
            val top = format.safeTop
            // Without a logo nothing is drawn here, and the word-mark moves left to start at the
            // content edge.
            logo?.let {
                val dst = RectF(left, top, left + size, top + size)
                // Saving the canvas before clipping, and restoring to that count afterwards, keeps
                // the rounded clip from affecting any later draw.
                val save = canvas.save()
                val path = Path().apply { addRoundRect(dst, size * 0.22f, size * 0.22f, Path.Direction.CW) }
                canvas.clipPath(path)
                canvas.drawBitmap(it, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                // The recorded box is the full square, even though the corners are clipped by a
                // radius of 22% of the size.
                canvas.restoreToCount(save)
                bounds += Box(dst.left, dst.top, dst.right, dst.bottom)
            }
            // Letter spacing is a fraction of the text size, so 0.02 adds 2% of an em between
            // glyphs.
            val word = paint(72f * k, typeface = fonts.title).apply { letterSpacing = 0.02f }
            // The word-mark sits 24k to the right of the logo when there is one.
            val textX = if (logo != null) left + size + 24f * k else left
            // The baseline is shifted by half of (ascent + descent) so the glyphs are centred on
            // the logo's middle. Ascent is negative, so the sum measures how far the glyph body
            // sits off its baseline.
            text(
                "TheODU",
                textX,
                top + size / 2f - (word.ascent() + word.descent()) / 2f,
                word,
            )
        }

        /// ---- session ----

        fun drawSession(c: ShareCardContent.Session) {
            // Only the story format stacks the map over the numbers. Other formats with a drawable
            // route use the side-by-side layout.
            val story = format == ShareCardFormat.STORY

            // Activity and date line under the header.
            val subtitle = listOfNotNull(c.activity, c.date).joinToString(" · ")
            // When both activity and date are null the subtitle is an empty string. It is still
            // drawn and still takes one line height.
            var y = headerBottom + 24f * k
            // The subtitle is shrunk until it fits the content width, starting from at least
            // MIN_TEXT. textTop returns the bottom of the line, which becomes the running y.
            y = textTop(subtitle, left, y, fitWidth(paint(px(40f * k), alpha = 190, typeface = fonts.medium), subtitle, width))
            // The content band starts 44k below the subtitle's bottom.
            y += 44f * k

            // The quote, if any, is reserved at the bottom.
            var bottom = format.safeBottomY
            // The quote is wrapped in curly quote marks and laid out left-aligned with no line
            // limit. It is only measured here; it is drawn after the numbers.
            val quote = c.quote?.let {
                layout("\u201C$it\u201D", paint(px(40f * k), alpha = 235, typeface = quoteFace), width, lineLimit = Int.MAX_VALUE, alignment = Layout.Alignment.ALIGN_NORMAL)
            }
            // A credit is shown only when there is a quote; a credit on its own is dropped.
            val credit = quote?.let { c.quoteCredit }
            // The credit starts at a fixed 36 px in the accent colour and shrinks only if it is
            // wider than the content width.
            val creditPaint = credit?.let { fitWidth(paint(36f, color = accent, typeface = fonts.semibold), it, width) }
            // The reserved height is the quote plus, when there is a credit, an 8k gap and one
            // credit line.
            val quoteHeight = quote?.let {
                it.height.toFloat() + (creditPaint?.let { p -> 8f * k + lineHeight(p) } ?: 0f)
            } ?: 0f
            // The band for the map and numbers ends 48k above the reserved quote block.
            if (quote != null) {
                // The bottom of the layout band moves up by the quote block plus the 48k gap.
                bottom -= quoteHeight + 48f * k
            }

            // The route is drawn only when ShareGeometry judges it drawable. Otherwise the numbers
            // get the whole band.
            val showMap = ShareGeometry.isDrawable(c.route)
            // A story card, or any card with no route, uses the stacked layout.
            if (!story && showMap) {
                // Non-story formats pair the route with the numbers.
                drawSessionSideBySide(c, y, bottom)
            } else {
                // The stacked layout is also used with no map. In that case showMap = false makes
                // it centre the numbers in the band.
                drawSessionStacked(c, y, bottom, showMap)
            }

            // The quote is anchored so its credit ends exactly at safeBottomY, which fills the
            // space reserved above.
            if (quote != null) {
                // drawLayout returns the quote's bottom, and the credit line hangs 8k below it.
                val quoteBottom = drawLayout(quote, left, format.safeBottomY - quoteHeight)
                // creditPaint is non-null whenever credit is, because both come from the same
                // quoteCredit check.
                credit?.let { textTop(it, left, quoteBottom + 8f * k, creditPaint!!) }
            }
        }

        /** A letterspaced caps label paint — the one label size the bold look
         *  uses for every small piece of type. Callers uppercase the text. */
        private fun caps(size: Float = 36f): TextPaint =
            paint(px(size), typeface = fonts.semibold).apply { letterSpacing = 0.14f }

        /** The session card in the bold style. */
        fun drawSessionBold(c: ShareCardContent.Session, level: ShareLevel?) {
            // The rule is the same as in the classic layout: only story cards stack, and other
            // formats put a drawable route beside the numbers.
            val story = format == ShareCardFormat.STORY

            // The subtitle leaves room for the level title drawn at the top right.
            val subtitle = listOfNotNull(c.activity, c.date).joinToString(" · ")
            // The subtitle width is cut by the level title's caps width plus a 32k gap, because
            // the title is right-aligned in the same top band.
            val titleRoom = level?.title?.let {
                caps().measureText(it.uppercase()) + 32f * k
            } ?: 0f
            // The subtitle starts 24k below the header band, as in the classic layout.
            var y = headerBottom + 24f * k
            // Unlike the classic subtitle, this one is drawn at full opacity in the bold ink.
            y = textTop(subtitle, left, y, fitWidth(paint(px(40f * k), typeface = fonts.medium), subtitle, width - titleRoom))
            y += 40f * k

            // Level sits at the bottom, the quote above it.
            var bottom = format.safeBottomY
            // With a level, the card's bottom holds the level line with a thin rule above it. The
            // band above the rule loses the line, the rule and a 40k gap.
            level?.let {
                val text = "LEVEL ${it.level} · ${it.name.uppercase()}"
                val p = caps()
                // The level line is placed by its top so that its bottom sits on safeBottomY.
                val lineTop = bottom - lineHeight(p)
                textTop(text, left, lineTop, fitWidth(p, text, width))
                // The rule is 4k thick and ends 22k above the level text.
                val ruleBottom = lineTop - 22f * k
                val rule = RectF(left, ruleBottom - 4f * k, right, ruleBottom)
                canvas.drawRect(rule, Paint().apply { color = ink })
                // The rule counts as drawn content.
                bounds += Box(rule.left, rule.top, rule.right, rule.bottom)
                // Everything else stops 40k above the rule.
                bottom = rule.top - 40f * k
            }
            // In bold layouts the quote is drawn right away, directly above the level block, and
            // the band's bottom then moves up past it.
            c.quote?.let {
                val q = layout("\u201C$it\u201D", paint(px(40f * k), typeface = quoteFace), width, lineLimit = Int.MAX_VALUE, alignment = Layout.Alignment.ALIGN_NORMAL)
                val credit = c.quoteCredit
                val creditPaint = credit?.let { fitWidth(paint(36f, typeface = fonts.semibold), it, width) }
                // The quote block height is the wrapped quote plus, if there is a credit, an 8k
                // gap and one credit line.
                val height = q.height + (creditPaint?.let { p -> 8f * k + lineHeight(p) } ?: 0f)
                // The quote is drawn so that the block's bottom meets the current bottom of the
                // band.
                val quoteBottom = drawLayout(q, left, bottom - height)
                credit?.let { textTop(it, left, quoteBottom + 8f * k, creditPaint!!) }
                // The band loses the quote block plus a 44k gap before the map and the numbers are
                // laid out.
                bottom -= height + 44f * k
            }

            // The route check and the layout choice mirror drawSession, but go to the bold
            // variants.
            val showMap = ShareGeometry.isDrawable(c.route)
            if (!story && showMap) drawBoldSideBySide(c, y, bottom) else drawBoldStacked(c, y, bottom, showMap)
        }

        /** The vertical bold layout: the route map on top, then the hero number
         *  and the stats below it. Without a map the block centres in the band. */
        private fun drawBoldStacked(c: ShareCardContent.Session, top: Float, bottom: Float, showMap: Boolean) {
            // Non-story cards get stat values at 72% of BOLD_STAT, which is 108 instead of 150.
            val story = format == ShareCardFormat.STORY
            val width = right - left
            // The stats are measured first, because their height is fixed by the text, while the
            // map and the hero number share what is left.
            val stats = boldStatsHeight(c, width, if (story) BOLD_STAT else BOLD_STAT * 0.72f)
            val gap = 40f * k
            // free is the band left after the stats and one gap. The map and the hero number split
            // it.
            val free = bottom - top - stats.height - gap
            // The map takes 34% of the free height, but never less than 200k. For example, 1000
            // free gives a 340 map.
            val mapHeight = if (showMap) max(free * 0.34f, 200f * k) else 0f
            // The hero may grow only to the free height minus the map and, when there is a map, a
            // second gap.
            val hero = heroPaints(c, width, free - mapHeight - if (showMap) gap else 0f)

            val heroY: Float
            // With a map, the stack is built upward from the band's bottom: stats, gap, hero, gap,
            // then the map fills everything above.
            if (showMap) {
                // The map bottom comes from the hero's actual glyph height, not its allowance, so
                // the map takes up any slack left when the hero stopped at its width limit.
                val mapBottom = bottom - stats.height - gap - hero.glyphHeight - gap
                drawRoute(c.route, Box(left, top, right, mapBottom), c.routeView)
                heroY = mapBottom + gap
            } else {
                // Without a map, the hero, the gap and the stats are centred vertically as one
                // block in the band.
                heroY = top + (bottom - top - hero.glyphHeight - gap - stats.height) / 2f
            }
            // heroY is the top of the glyphs. drawHero turns it into a baseline using the measured
            // glyph top.
            drawHero(c, left, heroY, hero)
            // The stats start one gap below the bottom of the hero glyphs.
            drawBoldStats(c, left, heroY + hero.glyphHeight + gap, width, stats)
        }

        /** The horizontal variant: the map takes the left band, the number and the
         *  stats stack on the right, and the pair centres as a group. */
        private fun drawBoldSideBySide(c: ShareCardContent.Session, top: Float, bottom: Float) {
            // The map gets 40% of the inset width on the left. The number and the stats share the
            // rest, after a 36k gap.
            val gap = 36f * k
            // The route fills the full band height on the left.
            val mapWidth = (right - left) * 0.4f
            drawRoute(c.route, Box(left, top, left + mapWidth, bottom), c.routeView)

            val sideLeft = left + mapWidth + gap
            val sideWidth = right - sideLeft
            // Side stats use 62% of BOLD_STAT, which is 93, to suit the narrower column.
            val stats = boldStatsHeight(c, sideWidth, BOLD_STAT * 0.62f)
            val gapY = 30f * k // Between the number and the stats.
            // The hero may use 90% of the height left after the stats and their gap, so the group
            // keeps some vertical margin.
            val hero = heroPaints(c, sideWidth, (bottom - top - stats.height - gapY) * 0.9f)
            // The hero and the stats are centred as one block in the band.
            val freeY = top + (bottom - top - hero.glyphHeight - gapY - stats.height) / 2f
            drawHero(c, sideLeft, freeY, hero)
            drawBoldStats(c, sideLeft, freeY + hero.glyphHeight + gapY, sideWidth, stats)
        }

        /** Size the hero to the width, then shrink it until it also fits the
         *  glyph height allowance, down to 60px. */
        private fun heroPaints(c: ShareCardContent.Session, width: Float, maxGlyph: Float): Hero {
            // The unit is drawn in capitals after the number. An empty unit adds no width and no
            // gap.
            val unitText = c.distance.unit.uppercase()
            // Builds both paints at a size and measures the number's real ink bounds. glyphTop is
            // the ink's top relative to the baseline, which is negative for glyphs above the line.
            // The number-to-unit gap is 5% of the size.
            fun build(size: Float): Hero {
                val value = paint(size, typeface = fonts.title)
                val unit = paint(px(size * 0.24f), typeface = fonts.title).apply { letterSpacing = 0.04f }
                val extent = Rect()
                value.getTextBounds(c.distance.value, 0, c.distance.value.length, extent)
                return Hero(value, unit, extent.top.toFloat(), extent.height().toFloat(), size * 0.05f)
            }
            // The total width is the number, plus the gap and the capital unit when there is a
            // unit.
            fun widthOf(h: Hero): Float =
                h.value.measureText(c.distance.value) +
                    if (unitText.isEmpty()) 0f else h.gap + h.unit.measureText(unitText)

            // A measurement at 100 px gives the width per unit of size. Scaling it gives the size
            // that fills the width in one step. For example, 250 wide at 100 → 100 × 800 / 250 =
            // 320 for an 800 band.
            var size = 100f
            var hero = build(size)
            // Text width grows almost in step with size, so this first guess is close. The loop
            // below corrects it and also handles the height limit.
            size = 100f * width / widthOf(hero)
            hero = build(size)
            // Each step cuts the size by 4% until both width and glyph height fit. The loop stops
            // once the size is 60 or below, so a very tight band can still get a hero larger than
            // it allows.
            while ((widthOf(hero) > width || hero.glyphHeight > maxGlyph) && size > 60f) {
                size *= 0.96f
                hero = build(size)
            }
            return hero
        }

        // Draws at the glyph top passed in, not at a font line top, so the hero's ink lines up
        // with the layout's gaps.
        private fun drawHero(c: ShareCardContent.Session, x: Float, top: Float, hero: Hero) {
            // glyphTop is negative, so subtracting it puts the baseline below the top by the ink's
            // height above the line.
            val baseline = top - hero.glyphTop
            val numberWidth = hero.value.measureText(c.distance.value)
            canvas.drawText(c.distance.value, x, baseline, hero.value)
            texts += DrawnText(c.distance.value, hero.value.textSize, 1, false)

            // The right edge grows to cover the unit when there is one, so the recorded box spans
            // the number and the unit.
            var right = x + numberWidth
            val unitText = c.distance.unit.uppercase()
            if (unitText.isNotEmpty()) {
                text(unitText, x + numberWidth + hero.gap, baseline, hero.unit)
                right += hero.gap + hero.unit.measureText(unitText)
            }
            // The box uses the number's glyph height. The unit is smaller and shares the baseline,
            // so it stays inside that height.
            bounds += Box(x, top, right, top + hero.glyphHeight)
        }

        // Measures the bold stats block and returns the paints the drawing pass reuses. fitWidth
        // shrinks a shared paint in place, so after the loop the one value paint is small enough
        // for the widest value, and every column uses that size.
        private fun boldStatsHeight(c: ShareCardContent.Session, width: Float, valueSize: Float): BoldStats {
            // Each column gets an equal share of the width minus 40k. coerceAtLeast(1) avoids
            // division by zero when there are no stats.
            val gridWidth = (width - 40f * k) / c.stats.size.coerceAtLeast(1)
            val value = paint(valueSize, typeface = fonts.number)
            // Shrinking one paint across every value means all values end at the same size rather
            // than each fitting its own column.
            c.stats.forEach { fitWidth(value, it.value, gridWidth) }
            val label = caps()
            c.stats.forEach { fitWidth(label, boldLabel(it), gridWidth) }

            // A distance label containing "Run " splits at its " · " separators when too wide.
            val split = c.distance.label.takeIf { "Run " in it }
            // The label goes in capitals and stays on one line if it fits the full width.
            // Otherwise it is broken at each " · ", one piece per line.
            val pieces = split?.uppercase()?.let { if (caps().measureText(it) <= width) listOf(it) else it.split(" · ") } ?: emptyList()
            // Each label line takes its caps line height plus 10k, matching the step used in
            // drawBoldStats.
            val splitHeight = pieces.size * (lineHeight(caps()) + 10f * k)
            // The block height is the label lines, one value line, an 8k gap and one label line.
            val gridHeight = lineHeight(value) + splitHeight + 8f * k + lineHeight(label)
            return BoldStats(value, label, pieces, gridHeight)
        }

        /** Label and unit as one caps line. */
        private fun boldLabel(stat: ShareStat): String =
            listOf(stat.label, stat.unit).filter { it.isNotBlank() }.joinToString(" ").uppercase()

        private fun drawBoldStats(
            c: ShareCardContent.Session,
            left: Float,
            top: Float,
            width: Float,
            stats: BoldStats,
        ) {
            // The split distance label lines come first, above the grid. Each line is shrunk to
            // fit the width and followed by 10k.
            var y = top
            // fitWidth is given a fresh caps paint for each line, so a shrunk long piece does not
            // shrink the others.
            stats.split.forEach { y = textTop(it, left, y, fitWidth(caps(), it, width)) + 10f * k }
            // The column width is worked out the same way as in boldStatsHeight, so the measured
            // paints fit the columns drawn here.
            val gridWidth = (width - 40f * k) / c.stats.size.coerceAtLeast(1)
            c.stats.forEachIndexed { i, stat ->
                val x = left + i * (gridWidth + 40f * k)
                val valueBottom = textTop(stat.value, x, y, stats.value)
                textTop(boldLabel(stat), x, valueBottom + 8f * k, stats.label)
            }
        }

        // The measured state passed from boldStatsHeight to drawBoldStats, so both use the same
        // shrunk paints and height.
        private inner class BoldStats(
            val value: TextPaint,
            val label: TextPaint,
            val split: List<String>,
            val height: Float,
        )

        // Hero paints plus the measured ink extent. glyphTop and glyphHeight come from
        // getTextBounds on the number alone.
        private inner class Hero(
            val value: TextPaint,
            val unit: TextPaint,
            val glyphTop: Float,
            val glyphHeight: Float,
            val gap: Float,
        )

        /** The level title in the top band, right-aligned like the avatar; it
         *  moves below the avatar when there is one. */
        fun drawBoldTitle(title: String, withAvatar: Boolean) {
            /**
             * The paint is right-aligned, so x = right anchors the title's right end to the
             * content edge.
             */
            val p = caps()
            p.textAlign = Paint.Align.RIGHT
            val size = HEADER * k
            /**
             * With an avatar, the title sits 8k below the avatar's 1.2 × header square. Without
             * one, it is centred vertically in the header band.
             */
            val top = if (withAvatar) format.safeTop + size * 1.2f + 8f * k
                else format.safeTop + (size - lineHeight(p)) / 2f
            textTop(title.uppercase(), right, top, p)
        }

        /** A brand word-mark, large, that stands in for the logo on bold styles. */
        fun drawBoldHeader() {
            // Centred on the header band, but the glyphs never rise above the safe top.
            val size = HEADER * k
            val top = format.safeTop
            val word = paint(84f * k, typeface = fonts.title).apply { letterSpacing = 0.02f }
            val centre = top + size / 2f - (word.ascent() + word.descent()) / 2f
            // maxOf picks the lower of two baselines. The centred one can ride so high that the
            // glyph tops cross safeTop, and top - ascent puts the font's top exactly on safeTop.
            val baseline = maxOf(centre, top - word.ascent())
            text("TheODU", left, baseline, word)
        }

        /** The stacked layout: the numbers shrink until they leave at least 40%
         *  of the band to the route map above them. */
        private fun drawSessionStacked(c: ShareCardContent.Session, top: Float, bottom: Float, showMap: Boolean) {
            // Non-story stacked cards start at fixed sizes of 180 and 90 instead of the story
            // design sizes.
            val story = format == ShareCardFormat.STORY
            val heroSize = if (story) HERO else 180f
            val statSize = if (story) STAT_VALUE else 90f
            val gap = 44f * k
            val band = bottom - top

            // With a map, the numbers must leave at least 40% of the band to it.
            val routeMin = if (showMap) band * 0.4f else 0f
            var scale = 1f
            // The scale is cut by 5% while the numbers are too tall. The loop stops once the scale
            // reaches 0.4 or less, so the final scale lands a little under 0.4 at the lowest and
            // very tall content can still crowd the map.
            while (numbersHeight(c, heroSize * scale, statSize * scale, width, sideBySide = true) > band - routeMin - gap && scale > 0.4f) {
                scale *= 0.95f
            }
            // The height is measured again at the final scale and reused to place the map bottom
            // or to centre the numbers.
            val numbers = numbersHeight(c, heroSize * scale, statSize * scale, width, sideBySide = true)

            val freeY: Float
            if (showMap) {
                // The map fills the band from its top down to one gap above the numbers, so any
                // slack goes to the map.
                val routeBottom = bottom - numbers - gap
                drawRoute(c.route, Box(left, top, right, routeBottom), c.routeView)
                freeY = routeBottom + gap
            } else {
                // Without a map, the numbers are centred vertically in the band.
                freeY = top + (band - numbers) / 2f
            }
            drawNumbers(c, left, freeY, heroSize * scale, statSize * scale, width, sideBySide = true)
        }

        /** The side-by-side layout for non-story cards: route map on the left,
         *  numbers on the right, centred vertically. */
        private fun drawSessionSideBySide(c: ShareCardContent.Session, top: Float, bottom: Float) {
            // The map takes 46% of the inset width on the left.
            val gap = 40f * k
            val mapWidth = width * 0.46f
            drawRoute(c.route, Box(left, top, left + mapWidth, bottom), c.routeView)

            val x = left + mapWidth + gap
            val numbersWidth = right - x
            var scale = 1f
            // Side-by-side numbers start at 150 and 84 and shrink by 5% steps until they fit the
            // full band height.
            while (numbersHeight(c, 150f * scale, 84f * scale, numbersWidth, sideBySide = false) > bottom - top && scale > 0.4f) {
                scale *= 0.95f
            }
            val numbers = numbersHeight(c, 150f * scale, 84f * scale, numbersWidth, sideBySide = false)
            // The numbers are centred vertically in the band, to the right of the map.
            drawNumbers(c, x, top + (bottom - top - numbers) / 2f, 150f * scale, 84f * scale, numbersWidth, sideBySide = false)
        }

        /** A distance label containing "Run " goes on its own line, split at its
         *  " · " separators when it does not fit the width. */
        private fun splitLines(c: ShareCardContent.Session, width: Float): List<String> {
            // A label without "Run " adds no lines.
            val label = c.distance.label.takeIf { it.contains("Run ") } ?: return emptyList()
            // The label stays on one line when it fits; otherwise it breaks into one line per " ·
            // " piece.
            return if (smallLabel().measureText(label) <= width) listOf(label) else label.split(" · ")
        }

        private fun smallLabel(): TextPaint = paint(px(40f * k), alpha = 200, typeface = fonts.medium)

        /** The hero distance and unit paints, shrunk together to fit the width. */
        private fun distancePaints(
            c: ShareCardContent.Session,
            size: Float,
            width: Float,
        ): Pair<TextPaint, TextPaint> {
            // The distance is drawn in the accent colour, and the unit at 26% of its size (at
            // least MIN_TEXT), shrunk together below.
            val distance = paint(size, color = accent, typeface = fonts.number)
            val unit = paint(px(size * 0.26f), alpha = 220, typeface = fonts.semibold)
            // The number and unit shrink by 5% steps, 18k apart, until they fit the width. The
            // loop stops at 60 px, and the unit keeps its 26% ratio.
            while (distance.measureText(c.distance.value) + 18f * k + unit.measureText(c.distance.unit) > width && distance.textSize > 60f) {
                distance.textSize *= 0.95f
                unit.textSize = px(distance.textSize * 0.26f)
            }
            return distance to unit
        }

        private fun statPaint(size: Float) = paint(size, typeface = fonts.number)

        private fun statLabel(stat: ShareStat): String =
            listOf(stat.label, stat.unit).filter { it.isNotBlank() }.joinToString(" ")

        // Predicts the height drawNumbers will use with the same sizes and width. The shrink loops
        // depend on the two agreeing.
        private fun numbersHeight(
            c: ShareCardContent.Session,
            distanceSize: Float,
            statSize: Float,
            width: Float,
            sideBySide: Boolean,
        ): Float {
            // Only the distance paint matters for height. The unit sits on the same baseline
            // inside it.
            val (distance, _) = distancePaints(c, distanceSize, width)
            // Each split label line adds 10k plus a small-label line height.
            val split = splitLines(c, width).size * (10f * k + lineHeight(smallLabel()))
            val itemHeight = lineHeight(statPaint(statSize)) + 6f * k + lineHeight(smallLabel())
            // Side by side, the stats are a single row of one item. In a column they stack with a
            // 28k gap between items, for example 3 × item + 2 × 28k.
            val stats = if (sideBySide) itemHeight else c.stats.size * itemHeight + (c.stats.size - 1) * 28f * k
            // The 40k term matches the gap that drawNumbers leaves between the distance and the
            // stats.
            return lineHeight(distance) + split + 40f * k + stats
        }

        private fun drawNumbers(
            c: ShareCardContent.Session,
            x: Float,
            top: Float,
            distanceSize: Float,
            statSize: Float,
            width: Float,
            sideBySide: Boolean,
        ) {
            // Builds the same fitted paints that numbersHeight measured.
            val (distance, unit) = distancePaints(c, distanceSize, width)
            // textTop returns the bottom of the distance line, which becomes the running y.
            var y = textTop(c.distance.value, x, top, distance)
            // heroArea covers only the number, from its top to the bottom of its line, and leaves
            // out the unit.
            heroArea = Box(x, top, x + distance.measureText(c.distance.value), y)
            if (c.distance.unit.isNotEmpty()) {
                // y - descent is the distance's baseline, so the smaller unit sits on the same
                // baseline 18k to the right.
                text(c.distance.unit, x + distance.measureText(c.distance.value) + 18f * k, y - distance.descent(), unit)
            }
            // Each split label line starts 10k below the previous one.
            splitLines(c, width).forEach { y = textTop(it, x, y + 10f * k, smallLabel()) }
            y += 40f * k

            val gap = 40f * k
            val columns = c.stats.size.coerceAtLeast(1)
            // In a row, n cells share the width after n - 1 gaps of 40k. For example, (900 - 80) /
            // 3 ≈ 273 for three stats. In a column each cell gets the full width.
            val cellWidth = if (sideBySide) (width - gap * (columns - 1)) / columns else width
            var rightEdge = x
            val statsTop = y
            var statsBottom = y
            c.stats.forEachIndexed { i, stat ->
                val sx = if (sideBySide) x + i * (cellWidth + gap) else x
                val value = fitWidth(statPaint(statSize), stat.value, cellWidth)
                val valueBottom = textTop(stat.value, sx, y, value)
                val label = fitWidth(smallLabel(), statLabel(stat), cellWidth)
                val labelBottom = textTop(statLabel(stat), sx, valueBottom + 6f * k, label)
                // statsBottom keeps the lowest label bottom, which in a row is the same for every
                // cell.
                statsBottom = maxOf(statsBottom, labelBottom)
                // The right edge is the widest of each cell's value or label, so statsArea hugs
                // the drawn text rather than the cell width.
                rightEdge = maxOf(rightEdge, sx + maxOf(value.measureText(stat.value), label.measureText(statLabel(stat))))
                // Only the column layout moves down after each item.
                if (!sideBySide) y = labelBottom + 28f * k
            }
            // statsArea spans from the first stat's top to the lowest label, and from x to the
            // furthest text edge.
            statsArea = Box(x, statsTop, rightEdge, statsBottom)
        }

        /** Trace [route] inside [box]; nothing is drawn when it cannot be
         *  projected or places under two points. */
        private fun drawRoute(route: List<Pair<Double, Double>>, box: Box, view: RouteView) {
            // When projection fails, mapArea and mapFrame stay null.
            val projection = ShareGeometry.projectRoute(route) ?: return
            // The bold style draws a thicker line and rings the end dot.
            val boldScale = if (bold) 1.5f else 1f
            val stroke = 9f * k * boldScale
            val dotRadius = 16f * k
            val ring = if (bold) 5f * k else 0f
            // The margin must hold whichever reaches further past a route point: the end dot with
            // its ring, or 90% of the stroke width.
            val frame = RouteFrame.Frame(
                projection.width, projection.height,
                box.width, box.height, padding = ROUTE_PADDING, margin = maxOf(dotRadius + ring, stroke * 0.9f),
            )
            // The map area and frame are recorded before placement, so they are set even when
            // placement yields fewer than two points.
            mapArea = box
            mapFrame = frame
            // RouteFrame.place maps the projected route into the box, taking the frame and the
            // route view into account.
            val points = RouteFrame.place(projection, box, frame, view)
            // A single point cannot make a line, so nothing is drawn and no bounds are added.
            if (points.size < 2) return

            val save = canvas.save()
            canvas.clipRect(box.left, box.top, box.right, box.bottom) // safety net
            // The route becomes one open polyline from the first placed point to the last.
            val path = Path().apply {
                moveTo(points.first().first, points.first().second)
                points.drop(1).forEach { lineTo(it.first, it.second) }
            }
            // Classic styles get a soft shadow under the line to separate it
            // from the background; the bold style draws none.
            if (!bold) {
                // The shadow is drawn first, at 1.8 times the stroke width, so it shows as a soft
                // edge on both sides of the coloured line.
                val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = stroke * 1.8f
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                    // Over a dark accent, a 110-alpha white edge separates the line. Otherwise a
                    // 70-alpha black one does.
                    color = if (lightShadow) {
                        Color.argb(110, 255, 255, 255)
                    } else {
                        Color.argb(70, 0, 0, 0)
                    }
                }
                canvas.drawPath(path, halo)
            }
            canvas.drawPath(
                path,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = stroke
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                    color = accent
                },
            )
            // Start dot: ink on bold, the start colour on classic. End dot:
            // white on bold, ink on classic.
            val endpoint = Paint(Paint.ANTI_ALIAS_FLAG)
            // Dots are drawn after the line, so they sit on top of its ends. One Paint is reused,
            // and its colour is reset before each dot.
            canvas.drawCircle(points.first().first, points.first().second, dotRadius, endpoint.apply { color = if (bold) ink else startDot })
            // The end dot is drawn last, so on a route that loops back it covers the start dot.
            canvas.drawCircle(points.last().first, points.last().second, dotRadius, endpoint.apply { color = if (bold) Color.WHITE else ink })
            if (bold) {
                // An ink ring around the white end dot.
                canvas.drawCircle(
                    points.last().first,
                    points.last().second,
                    ring / 2f + dotRadius,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = ring; color = ink },
                )
            }
            canvas.restoreToCount(save)

            // The content bounds hug the placed points rather than the whole map box.
            val xs = points.map { it.first }
            val ys = points.map { it.second }
            // The padding covers the stroke with room to spare, the dot radius and the ring.
            val padded = stroke * 1.2f + dotRadius + ring
            // The box is clamped to the map box, because the clip kept any drawing from going past
            // it.
            bounds += Box(
                (xs.minOrNull()!! - padded).coerceAtLeast(box.left),
                (ys.minOrNull()!! - padded).coerceAtLeast(box.top),
                (xs.maxOrNull()!! + padded).coerceAtMost(box.right),
                (ys.maxOrNull()!! + padded).coerceAtMost(box.bottom),
            )
        }

        /// ---- daily summary ----

        fun drawDaily(c: ShareCardContent.DailySummary) {
            // The three metric tiles sit at the bottom. The steps ring takes the space between the
            // date and the tiles.
            val tileHeight = 230f * k

            // The heading and date start 56k below the header band. The date ends with a 50k gap
            // before the ring's space.
            var y = headerBottom + 56f * k
            y = textTop("My day", left, y, paint(46f * k, bold = true)) + 8f * k
            y = textTop(c.date, left, y, paint(32f * k, alpha = 190)) + 50f * k

            // The ring takes what is left between the date and the metric tiles.
            val ringAllotment = format.safeBottomY - tileHeight - 50f * k - y
            // The radius is half the space, capped at width / 2.6, floored at 60, minus 18k so the
            // 30k stroke stays inside. For example, min(300, 346) - 18 = 282 at story size.
            val radius = (min(ringAllotment / 2f, width / 2.6f).coerceAtLeast(60f)) - 18f * k
            val cx = centerX
            // The ring is centred horizontally on the card and vertically in its space.
            val cy = y + ringAllotment / 2f

            val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 30f * k
                strokeCap = Paint.Cap.ROUND
            }
            val ringBox = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
            arcPaint.color = Color.argb(60, 255, 255, 255)
            canvas.drawArc(ringBox, 0f, 360f, false, arcPaint)
            // The progress fraction is clamped to 0–1, so steps over the goal draw a full ring. A
            // goal of 0 or less shows no progress. For example, 7,500 of 10,000 gives 0.75.
            val fraction = if (c.stepsGoal > 0) (c.steps.toFloat() / c.stepsGoal).coerceIn(0f, 1f) else 0f
            if (fraction > 0f) {
                arcPaint.color = accent
                // The arc starts at -90°, the top, and sweeps clockwise 360 × fraction: 270° for
                // 0.75.
                canvas.drawArc(ringBox, -90f, 360f * fraction, false, arcPaint)
            }
            // The box is grown by a full stroke width on each side, more than the half stroke the
            // arc needs.
            bounds += Box(ringBox.left - arcPaint.strokeWidth, ringBox.top - arcPaint.strokeWidth, ringBox.right + arcPaint.strokeWidth, ringBox.bottom + arcPaint.strokeWidth)

            // The step count is sized at 48% of the radius, then shrunk to fit 1.6 radii, which
            // stays inside the ring.
            val stepP = paint(radius * 0.48f, bold = true, align = Paint.Align.CENTER)
            // fitWidth changes stepP in place, so the return value is not needed.
            fitWidth(stepP, Units.steps(c.steps), radius * 1.6f)
            val goalP = paint(radius * 0.14f, alpha = 200, align = Paint.Align.CENTER)
            // Number and goal line centre on the ring as one block.
            val innerGap = 8f * k
            // The number and the goal line are centred on the ring as one block, using the
            // number's size after shrinking.
            val innerHeight = lineHeight(stepP) + innerGap + lineHeight(goalP)
            val stepY = textTop(Units.steps(c.steps), cx, cy - innerHeight / 2f, stepP)
            textTop("of ${Units.steps(c.stepsGoal)} steps", cx, stepY + innerGap, goalP)

            // Each tile reuses ShareStat as label, value and unit. The streak unit is "day" only
            // for exactly 1.
            val tiles = listOf(
                ShareStat("Water", Units.count(c.waterMl), "/ ${Units.count(c.waterGoalMl)} ml"),
                ShareStat("Goals", c.goalsDone.toString(), "of ${c.goalsTotal}"),
                ShareStat("Streak", c.streakDays.toString(), if (c.streakDays == 1) "day" else "days"),
            )
            val tileGap = 24f * k
            // Three equal tiles share the width after two gaps.
            val tileWidth = (width - tileGap * 2) / 3f
            // The tiles' bottoms sit on safeBottomY.
            val tilesTop = format.safeBottomY - tileHeight
            tiles.forEachIndexed { i, stat ->
                drawTile(stat, left + i * (tileWidth + tileGap), tilesTop, tileWidth, tileHeight)
            }
        }

        // Draws a translucent rounded panel, then a caps label, a value in the accent colour and a
        // unit line, each inset by 28k.
        private fun drawTile(stat: ShareStat, x: Float, top: Float, width: Float, height: Float) {
            val rect = RectF(x, top, x + width, top + height)
            // A 46-alpha white fill lets the background show through the tile.
            canvas.drawRoundRect(rect, 36f * k, 36f * k, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(46, 255, 255, 255) })
            bounds += Box(rect.left, rect.top, rect.right, rect.bottom)
            val pad = 28f * k
            var ty = top + pad
            // The label paint is 28k bold caps at alpha 170 and is not fitted to the width.
            ty = textTop(stat.label.uppercase(), x + pad, ty, label()) + 10f * k
            // The value starts at 66k and shrinks to fit the tile's inner width, which is the tile
            // width minus the padding on both sides.
            ty = textTop(stat.value, x + pad, ty, fitWidth(paint(66f * k, bold = true, color = accent), stat.value, width - pad * 2))
            textTop(stat.unit, x + pad, ty + 4f * k, fitWidth(paint(28f * k, alpha = 200), stat.unit, width - pad * 2))
        }

        /// ---- achievement ----

        fun drawAchievement(c: ShareCardContent.Achievement) {
            val story = format == ShareCardFormat.STORY
            // badge is the smallest space the badge must keep: 300 on story, 170 otherwise. It
            // drives the title-shrink loop below.
            val badge = if (story) 300f else 170f

            // The eyebrow is amber, or ink on the bold style.
            val tag = if (bold) ink else AMBER
            // Wide letter spacing of 0.2 em and centre alignment for the fixed eyebrow line.
            val eyebrow = paint(px(40f * k), color = tag, align = Paint.Align.CENTER, typeface = fonts.semibold).apply { letterSpacing = 0.2f }
            val dateP = paint(36f, alpha = 170, align = Paint.Align.CENTER, typeface = fonts.medium)
            // The quote is laid out centred, using layout's default alignment, across the full
            // width.
            val quote = c.quote?.let {
                layout("\u201C$it\u201D", paint(px(38f * k), alpha = 235, typeface = quoteFace), width, lineLimit = Int.MAX_VALUE)
            }
            val creditP = paint(36f, color = tag, align = Paint.Align.CENTER, typeface = fonts.semibold)
            // The credit adds an 8k gap and one line, but only when both a quote and a credit
            // exist.
            val creditHeight = if (quote != null && c.quoteCredit != null) 8f * k + lineHeight(creditP) else 0f

            // Measures the whole text block under the badge: eyebrow, title, description, optional
            // date and optional quote with credit, with their gaps.
            fun textBlock(title: StaticLayout, desc: StaticLayout): Float {
                var block = lineHeight(eyebrow) + 18f * k + title.height + 18f * k + desc.height + 16f * k
                block += (c.unlockedOn?.let { lineHeight(dateP) } ?: 0f)
                if (quote != null) block += 26f * k + quote.height + creditHeight
                return block
            }

            // The title starts at 140 on story and 104 otherwise, and titleLayout shrinks it
            // further to fit two lines.
            var titleSize = if (story) 140f else 104f
            var title = titleLayout(c.title, titleSize, width, upper = false)
            var desc = descLayout(c)
            // While the space between the header gap and the text block is smaller than the badge
            // minimum, the title shrinks by 8%. The loop stops at 72 or below, so a long
            // description can still leave less room than the minimum.
            while (format.safeBottomY - textBlock(title, desc) - (headerBottom + 40f * k) < badge && titleSize > 72f) {
                titleSize *= 0.92f
                title = titleLayout(c.title, titleSize, width, upper = false)
                desc = descLayout(c)
            }
            // The text block is measured again at the final title size, because it anchors both
            // the badge area and the text position.
            val block = textBlock(title, desc)

            // The badge area runs from 40k below the header to 24k above the text block.
            val badgeArea = Box(left, headerBottom + 40f * k, right, format.safeBottomY - block - 24f * k)
            // The badge radius is half the area's height, capped at a third of the width and
            // floored at 40, so a tight area can make the badge overlap the text.
            val badgeRadius = min(badgeArea.height / 2f, width / 3f).coerceAtLeast(40f)
            val badgeCx = centerX
            val badgeCy = badgeArea.top + badgeArea.height / 2f
            // The bold style gets a white disc with an inset ink ring, and the artwork drawn at
            // 80% of the radius inside it.
            if (bold) {
                // White disc with an ink ring; the bold style draws no glow.
                canvas.drawCircle(badgeCx, badgeCy, badgeRadius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
                canvas.drawCircle(
                    badgeCx,
                    badgeCy,
                    badgeRadius - 3f * k,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f * k; color = ink },
                )
                // The artwork is shrunk to 0.8 of the radius so the ring around it stays visible.
                drawBadge(c.achievementId, badgeCx, badgeCy, badgeRadius * 0.8f)
                bounds += Box(badgeCx - badgeRadius, badgeCy - badgeRadius, badgeCx + badgeRadius, badgeCy + badgeRadius)
            } else {
                // Warm glow rising behind the badge.
                canvas.drawCircle(
                    badgeCx, badgeCy, badgeRadius * 1.9f,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // An amber glow of 1.9 radii fades to clear. It is drawn before the badge,
                        // so it shows only around it, and it is not added to bounds.
                        shader = RadialGradient(badgeCx, badgeCy, badgeRadius * 1.9f, Color.argb(120, 245, 196, 81), Color.TRANSPARENT, Shader.TileMode.CLAMP)
                    },
                )
                drawBadge(c.achievementId, badgeCx, badgeCy, badgeRadius)
            }

            // The text is drawn top-down from the same block height measured above, so it ends at
            // safeBottomY.
            var y = format.safeBottomY - block
            y = textTop("ACHIEVEMENT UNLOCKED", centerX, y, eyebrow) + 18f * k
            y = drawLayout(title, left, y) + 18f * k
            y = drawLayout(desc, left, y) + 16f * k
            c.unlockedOn?.let { y = textTop(it, centerX, y, dateP) }
            if (quote != null) {
                y = drawLayout(quote, left, y + 26f * k)
                c.quoteCredit?.let { textTop(it, centerX, y + 8f * k, fitWidth(creditP, it, width)) }
            }
        }

        // The description has no line limit, so it is never cut short.
        private fun descLayout(c: ShareCardContent.Achievement) =
            layout(c.description, paint(px(40f * k), alpha = 215, typeface = fonts.regular), width, lineLimit = Int.MAX_VALUE)

        /** The title in the title face, shrunk until it takes at most two lines
         *  and no single word overflows the width, down to 56px. */
        private fun titleLayout(title: String, maxSize: Float, width: Float, upper: Boolean): StaticLayout {
            // Capitals are applied before measuring, so the width checks see the same glyphs that
            // are drawn.
            val text = if (upper) title.uppercase() else title
            val p = paint(maxSize, typeface = fonts.title).apply { letterSpacing = 0.02f }
            while (true) {
                val layout = layout(text, p, width, lineLimit = Int.MAX_VALUE)
                // Each space-separated word is measured alone, because StaticLayout would break a
                // word wider than the line mid-word.
                val widest = text.split(' ').maxOf { p.measureText(it) }
                // Success needs at most two lines and no word wider than the line.
                if (layout.lineCount <= 2 && widest <= width) return layout
                // Floor, so one long word cannot spiral forever.
                if (p.textSize <= TITLE_MIN) return layout
                p.textSize *= 0.94f
            }
        }

        /** The achievement art in [radius] around the centre, or a flat
         *  medallion when there is none. */
        private fun drawBadge(achievementId: Long, cx: Float, cy: Float, radius: Float) {
            // The artwork fills the square of side 2 × radius around the centre.
            val dst = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
            // The art lambda is called again on every draw, so it is the lambda that decides what
            // is returned for each achievement id.
            val bitmap = art(achievementId)
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            } else {
                // The fallback is a dark translucent disc at 90% of the radius with an amber 10k
                // ring.
                canvas.drawCircle(cx, cy, radius * 0.9f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 42, 34, 16) })
                canvas.drawCircle(cx, cy, radius * 0.9f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 10f * k; color = AMBER })
            }
            bounds += Box(dst.left, dst.top, dst.right, dst.bottom)
        }

        /** The anime style: the badge on a starburst with speed lines, an impact
         *  banner, an outlined title, and the quote as a manga text box. */
        fun drawAchievementAnime(c: ShareCardContent.Achievement) {
            val story = format == ShareCardFormat.STORY
            // The quote panel's inner padding on every side.
            val inset = 32f * k

            // The text that must read over busy art: a dark shadow.
            fun shadowed(p: TextPaint) = p.apply { setShadowLayer(8f * k, 0f, 2f * k, Color.argb(200, 0, 0, 0)) }

            // The shadowed date paint lets the line read over the speed lines, which cover the
            // whole card.
            val dateP = shadowed(paint(36f, alpha = 210, align = Paint.Align.CENTER, typeface = fonts.medium))
            // The date adds an 18k gap and one line below the panel, only when a date exists.
            val dateHeight = c.unlockedOn?.let { 18f * k + lineHeight(dateP) } ?: 0f

            // The text block measures first so the art can take what is left.
            val quote = c.quote?.let {
                // The quote is dark ink on the white panel, wrapped to the panel's inner width.
                layout(
                    "\u201C$it\u201D",
                    paint(px(36f * k), color = INK, typeface = quoteFace),
                    width - inset * 2,
                    lineLimit = Int.MAX_VALUE,
                )
            }
            // The credit is right-aligned to the panel's inner right edge.
            val creditP = paint(36f, color = CRIMSON, align = Paint.Align.RIGHT, typeface = fonts.semibold)
            // The credit gap is 12k here, compared with 8k in the classic layouts.
            val creditHeight = if (quote != null && c.quoteCredit != null) 12f * k + lineHeight(creditP) else 0f
            // The panel height is the quote plus padding above and below plus the credit, or 0
            // with no quote.
            val quoteHeight = quote?.let { inset * 2 + it.height + creditHeight } ?: 0f

            val descP = shadowed(paint(36f, alpha = 235))
            // The description spans the full width with no line limit, and is only measured here.
            val description = layout(c.description, descP, width, lineLimit = Int.MAX_VALUE)

            // The dense outline that keeps the title legible; drawn under the fill.
            val outline = 10f * k
            // The title is laid out narrower by one outline on each side, so the stroked copy
            // still fits inside the content width.
            val titleWidth = width - 2f * outline
            // The title is in capitals. It starts at 96 on story and 76 otherwise, and is shrunk
            // by titleLayout.
            val title = titleLayout(c.title, if (story) 96f else 76f, titleWidth, upper = true)
            val titlePaint = title.paint

            val headSpace = 112f * k // The impact banner's height.

            // Bottom-up: date, quote panel, description, title, banner, then the badge.
            val panelBottom = format.safeBottomY - dateHeight
            // Positions are worked out from the bottom up, each from the element below it. Without
            // a quote, panelTop equals panelBottom.
            val panelTop = panelBottom - quoteHeight
            // The 30k gap above the panel applies only when there is a panel.
            val descTop = panelTop - (if (quoteHeight > 0f) 30f * k else 0f) - description.height
            // The title's space includes an outline above and below for the stroke.
            val titleTop = descTop - 14f * k - title.height - 2f * outline
            val bannerTop = titleTop - 22f * k - headSpace
            // The badge art gets whatever lies between 30k below the header and 22k above the
            // banner.
            val artTop = headerBottom + 30f * k
            val artBottom = bannerTop - 22f * k
            val cy = (artTop + artBottom) / 2f
            // The badge radius is capped so the starburst spikes, about 1.38 radii, fit the space
            // vertically, and so it fits width / 3.6 across. It is floored at 30.
            val badgeRadius = min((artBottom - artTop) / 2f / 1.4f, width / 3.6f).coerceAtLeast(30f)

            // Speed lines are drawn first, so the starburst and every later element cover their
            // inner ends.
            drawSpeedLines(centerX, cy, badgeRadius * 1.55f)
            drawStarburst(centerX, cy, badgeRadius, c.achievementId)
            drawImpactBanner("UNLOCKED!", bannerTop, headSpace)

            // The stroke copy is drawn under the fill. With a stroke width of 2 × outline, the ink
            // reaches one outline beyond each glyph edge.
            val titleStrokePaint = TextPaint(titlePaint).apply {
                style = Paint.Style.STROKE
                // A stroke is centred on the glyph path, so a width of twice the outline gives
                // exactly one outline outside the glyph.
                strokeWidth = outline * 2f
                strokeJoin = Paint.Join.ROUND
                color = INK
            }
            // The stroke copy is laid out at the same width and text as the fill layout, so the
            // two line up glyph for glyph.
            val outlineLayout = layout(c.title.uppercase(), titleStrokePaint, titleWidth, lineLimit = Int.MAX_VALUE)
            texts += DrawnText(c.title.uppercase(), titlePaint.textSize, title.lineCount, false)
            // The translate by one outline keeps the stroke, which reaches one outline past the
            // glyph edge, inside the content band.
            val save = canvas.save()
            // Both layouts share this translation, which is why they are drawn between save and
            // restore rather than through drawLayout.
            canvas.translate(left + outline, titleTop + outline)
            outlineLayout.draw(canvas)
            title.draw(canvas)
            canvas.restoreToCount(save)
            // Per-line boxes, grown by the outline.
            for (line in 0 until title.lineCount) {
                // Each line's box is offset by the translation and grown by one outline on the
                // right and bottom. The left and top edges start at the untranslated line
                // position, which leaves room for the stroke.
                bounds += Box(
                    left + title.getLineLeft(line),
                    titleTop + title.getLineTop(line),
                    left + 2f * outline + title.getLineRight(line),
                    titleTop + 2f * outline + title.getLineBottom(line),
                )
            }
            // The description is recorded through drawLayout like any other wrapped text.
            drawLayout(description, left, descTop)

            // Manga text box: white panel, heavy ink frame, crimson tab at its spine.
            if (quote != null) {
                // The panel spans the full content width.
                val panel = RectF(left, panelTop, right, panelBottom)
                val corner = 26f * k
                canvas.drawRoundRect(panel, corner, corner, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
                // The crimson tab runs down the left inside edge and stops one corner radius from
                // each end, so it stays clear of the rounded corners.
                canvas.drawRect(left + 6f * k, panelTop + corner, left + 16f * k, panelBottom - corner, Paint().apply { color = CRIMSON })
                canvas.drawRoundRect(panel, corner, corner, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f * k; color = INK })
                bounds += Box(left, panelTop, right, panelBottom)
                val textBottom = drawLayout(quote, left + inset, panelTop + inset)
                c.quoteCredit?.let { textTop(it, right - inset, textBottom + 12f * k, fitWidth(creditP, it, width - inset * 2)) }
            }
            // The date sits 18k below the panel's bottom, which is the description's bottom when
            // there is no quote.
            c.unlockedOn?.let { textTop(it, centerX, panelBottom + 18f * k, dateP) }
        }

        /** Dense white radial lines behind the badge — manga impact energy. */
        private fun drawSpeedLines(cx: Float, cy: Float, innerRadius: Float) {
            // The card's diagonal is longer than any distance from a point on the card to its
            // edge, so every wedge reaches past the edges.
            val reach = Math.hypot(format.width.toDouble(), format.height.toDouble()).toFloat()
            val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            // There are 110 wedges around the centre, each jittered by hash so every render
            // matches.
            val count = 110
            for (i in 0 until count) {
                // Each wedge's angle moves up to 0.7 of its slot, so the spacing looks uneven but
                // is the same every time.
                val angle = 2.0 * PI * (i + 0.7 * hash(i)) / count
                // The half-angle at the far end is between 0.003 and 0.012 radians, so the wedges
                // widen outwards from a point.
                val halfWidth = 0.003 + 0.009 * hash(i * 7 + 3)
                // Each wedge starts between 1 and 1.7 times the inner radius, so the lines stop
                // short of the starburst at different distances.
                val start = innerRadius * (1f + 0.7f * hash(i * 13 + 5))
                val path = Path().apply {
                    moveTo(cx + cos(angle).toFloat() * start, cy + sin(angle).toFloat() * start)
                    lineTo(cx + cos(angle - halfWidth).toFloat() * reach, cy + sin(angle - halfWidth).toFloat() * reach)
                    lineTo(cx + cos(angle + halfWidth).toFloat() * reach, cy + sin(angle + halfWidth).toFloat() * reach)
                    close()
                }
                // Alpha ranges from 50 to 140 out of 255.
                line.alpha = 50 + (90 * hash(i * 31 + 11)).toInt()
                canvas.drawPath(path, line)
            }
        }

        /** The achievement art on a dark disc inside an accent-coloured starburst. */
        private fun drawStarburst(cx: Float, cy: Float, radius: Float, achievementId: Long) {
            // Sixteen spikes give 32 vertices, alternating outer and inner points.
            val points = 16
            val star = Path()
            for (i in 0 until points * 2) {
                // The angle steps by π/16, which is 11.25°, starting at -90° so the first spike
                // points straight up.
                val angle = Math.PI * i / points - Math.PI / 2.0
                // Spike lengths jitter by index so the export is deterministic.
                val r = if (i % 2 == 0) radius * (hash(i) * 0.08f + 1.3f) else radius * 1.08f
                val x = cos(angle).toFloat() * r + cx
                val y = sin(angle).toFloat() * r + cy
                if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
            }
            star.close()
            // The star is filled with the accent, outlined in ink, then covered by an ink disc of
            // the full radius, so only the spikes show colour.
            canvas.drawPath(star, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent })
            canvas.drawPath(star, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f * k; strokeJoin = Paint.Join.ROUND; color = INK })
            // The ink disc behind the artwork is drawn before the amber ring at 0.9 of the radius.
            canvas.drawCircle(cx, cy, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK })
            canvas.drawCircle(cx, cy, radius * 0.9f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 10f * k; color = AMBER })
            // With no artwork, only the dark disc and the amber ring show. There is no medallion
            // fallback here.
            art(achievementId)?.let {
                val half = radius * 0.78f
                canvas.drawBitmap(it, null, RectF(cx - half, cy - half, cx + half, cy + half), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            }
            // The box of 1.4 radii plus 4k covers the longest spikes, at 1.38 radii, and their
            // stroke.
            val outer = radius * 1.4f + 4f * k
            bounds += Box(cx - outer, cy - outer, cx + outer, cy + outer)
        }

        /** The slanted impact banner with the burst word. */
        private fun drawImpactBanner(word: String, top: Float, height: Float) {
            // The banner is a parallelogram. Its top edge is shifted right by 28% of its height
            // and its bottom edge left by the same amount.
            val slant = height * 0.28f
            val boxWidth = width * 0.78f
            val boxLeft = centerX - boxWidth / 2f
            val boxRight = centerX + boxWidth / 2f
            // The banner is 78% of the inset width, centred on the card.
            val banner = Path().apply {
                moveTo(boxLeft + slant, top)
                lineTo(boxRight, top)
                lineTo(boxRight - slant, top + height)
                lineTo(boxLeft, top + height)
                close()
            }
            canvas.drawPath(banner, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CRIMSON })
            canvas.drawPath(banner, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 7f * k; color = INK })
            bounds += Box(boxLeft - 4f * k, top - 4f * k, boxRight + 4f * k, top + height + 4f * k)

            // The word starts at 70% of the banner's height. A negative skew slants the glyph tops
            // to the right, matching the banner.
            val wordPaint = paint(height * 0.7f, align = Paint.Align.CENTER, typeface = fonts.title).apply { textSkewX = -0.2f }
            // The fitting width takes off both slants and 30% of the text size to allow for the
            // skew.
            fitWidth(wordPaint, word, boxWidth - slant * 2 - wordPaint.textSize * 0.3f)
            // The word is centred on the banner's vertical middle, using the same ascent and
            // descent shift as the header.
            val baseline = top + height / 2f - (wordPaint.ascent() + wordPaint.descent()) / 2f
            // The ink stroke copy is drawn first, so the fill covers its inner half and leaves an
            // outline. Neither draw is recorded in texts.
            val stroke = TextPaint(wordPaint).apply {
                style = Paint.Style.STROKE
                strokeWidth = 8f * k
                strokeJoin = Paint.Join.ROUND
                color = INK
            }
            canvas.drawText(word, centerX, baseline, stroke)
            canvas.drawText(word, centerX, baseline, wordPaint)
        }

        /** Deterministic 0..1 noise from an integer seed. Used for every
         *  wobble/jitter so the share card re-renders identically. */
        private fun hash(n: Int): Float {
            // Integer multiply, add, xor and shift steps mix the seed. Kotlin Int arithmetic wraps
            // on overflow, so the result depends only on n.
            var x = n * -0x61c88647 + 0x2545f491
            x = (x xor (x ushr 15)) * -0x7a143595
            x = x xor (x ushr 13)
            // The shift keeps the top 24 bits, and dividing by 2^24 = 16,777,216 maps them into
            // [0, 1).
            return (x ushr 8) / 16_777_216f
        }

        /// ---- text primitives ----

        fun paint(
            size: Float,
            bold: Boolean = false,
            alpha: Int = 255,
            color: Int = ink,
            align: Paint.Align = Paint.Align.LEFT,
            /** Which face: semibold for bold text, regular otherwise. */
            typeface: Typeface = if (bold) fonts.semibold else fonts.regular,
        ): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            // The size is used as passed. Callers wrap it in px when it must not go below
            // MIN_TEXT.
            textSize = size
            this.typeface = typeface
            this.color = color
            // Bold text always draws fully opaque and ignores alpha.
            this.alpha = if (bold) 255 else alpha
            textAlign = align
        }

        // Ascent is negative, so descent - ascent is the paint's full line height.
        fun lineHeight(p: Paint): Float = p.descent() - p.ascent()

        // Small bold caps at alpha 170 for tile labels. Callers uppercase the text.
        fun label(align: Paint.Align = Paint.Align.LEFT): TextPaint =
            paint(28f * k, bold = true, alpha = 170, align = align).apply { letterSpacing = 0.12f }

        /// Every small line shrinks its own size until it fits — a label is
        /// never cropped off the card's right edge.
        fun fitWidth(p: TextPaint, text: String, width: Float): TextPaint {
            // Shrinks the paint in place by 6% steps until the text fits, and stops once the size
            // is 12 or below. The caller's paint object itself changes.
            while (p.measureText(text) > width && p.textSize > 12f) p.textSize *= 0.94f
            return p
        }

        /** Draw a single line at [baseline], recording its box and text. */
        fun text(s: String, x: Float, baseline: Float, p: Paint) {
            val width = p.measureText(s)
            // drawText treats x as the left, middle or right of the text depending on alignment,
            // so the recorded box starts from the true left edge.
            val left = when (p.textAlign) {
                Paint.Align.CENTER -> x - width / 2f
                Paint.Align.RIGHT -> x - width
                else -> x
            }
            canvas.drawText(s, x, baseline, p)
            // The box spans the font's ascent to its descent, not the glyph ink, so every line of
            // a given paint has the same height.
            bounds += Box(left, baseline + p.ascent(), left + width, baseline + p.descent())
            texts += DrawnText(s, p.textSize, 1, false)
        }

        /** Draw a single line whose top lands at [top]; return where it ends. */
        fun textTop(s: String, x: Float, top: Float, p: Paint): Float {
            // Since ascent is negative, top - ascent puts the font's top exactly at top.
            val baseline = top - p.ascent()
            text(s, x, baseline, p)
            // The bottom of the line, which callers use as the next y.
            return baseline + p.descent()
        }

        /** Wrap [text] into the safe width starting at [top]; return where it ends. */
        fun wrapped(text: String, top: Float, p: TextPaint, maxLines: Int): Float =
            drawLayout(layout(text, p, width, maxLines), left, top)

        /** Lay out text without drawing it, so the measured height can steer
         *  the caller's layout pass. */
        fun layout(
            text: String,
            p: TextPaint,
            width: Float,
            lineLimit: Int,
            alignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
        ) = StaticLayout.Builder.obtain(text, 0, text.length, p, width.toInt())
            .setAlignment(alignment)
            .setMaxLines(lineLimit)
            .setEllipsize(TextUtils.TruncateAt.END) // a too-long text truncates, never overflows
            .build()

        /** Draw a pre-laid layout at [x], [top]; return where it ends. */
        fun drawLayout(layout: StaticLayout, x: Float, top: Float): Float {
            // Saving before the translate, and restoring after, keeps the offset from carrying
            // into later draws.
            val save = canvas.save()
            canvas.translate(x, top)
            layout.draw(canvas)
            canvas.restoreToCount(save)
            // Per-line boxes: a single bounding box would claim the right-hand
            // slack of every line short of the longest one.
            for (line in 0 until layout.lineCount) {
                // Line positions come from the layout, so centred lines record their shifted left
                // edges.
                bounds += Box(
                    x + layout.getLineLeft(line),
                    top + layout.getLineTop(line),
                    x + layout.getLineRight(line),
                    top + layout.getLineBottom(line),
                )
            }
            // The ellipsis flag is true when any line was cut by the END truncation set in layout.
            texts += DrawnText(
                layout.text.toString(), layout.paint.textSize, layout.lineCount,
                (0 until layout.lineCount).any { layout.getEllipsisCount(it) > 0 },
            )
            // The layout's full height, added to its top, gives the y where the next element can
            // start.
            return top + layout.height
        }
    }

    // The fixed colours and design sizes shared by every layout.
    companion object {
        /// Canvas colours (gradient drawing is ShareGradientPainter's).
        private const val INK = 0xFF111111.toInt()
        private const val ORANGE = 0xFFFF6B3D.toInt()
        private const val AMBER = 0xFFF5C451.toInt()
        private const val MINT = 0xFF4ADE9B.toInt()
        private const val CRIMSON = 0xFFE63946.toInt()

        /// The bold style's own colours: its background gradient and its ink.
        const val BOLD_TOP = 0xFFFF8A2A.toInt()
        /**
         * The bold gradient runs from BOLD_TOP at the top-left to this colour at the bottom-right.
         */
        const val BOLD_BOTTOM = 0xFFF25C1F.toInt()
        /**
         * Used as the bold frame's accent and ink, so text, the route line and rules all share it.
         */
        const val BOLD_INK = 0xFF151A33.toInt()

        /// The smallest size a design text size is allowed to take.
        const val MIN_TEXT = 36f

        /// Padding around the route inside its map area.
        const val ROUTE_PADDING = 48f

        /** Design sizes at the story format. */
        private const val HEADER = 96f
        /**
         * The smallest size titleLayout shrinks a title to.
         */
        private const val TITLE_MIN = 56f
        /**
         * The story sizes of the hero distance and the stat values in the classic stacked layout.
         */
        private const val HERO = 250f
        private const val STAT_VALUE = 120f
        private const val BOLD_STAT = 150f

        /** The default accent for a background: the theme's accent, or mint on photos. */
        fun defaultAccent(background: ShareBackground): Int = when (background) {
            is ShareBackground.Gradient -> background.theme.accent
            is ShareBackground.Photo -> MINT
        }
    }
}
