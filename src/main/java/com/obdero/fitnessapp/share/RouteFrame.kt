package com.obdero.fitnessapp.share

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The single route-placement model shared by every route-bearing card and its preview, so each shows
 * the route at the same on-screen size and place for a given [RouteView].
 *
 * The fit scale and the offset→pixel conversion are pure Kotlin; [place] re-centres an
 * already-projected route in its area.
 */
object RouteFrame {

    /** Minimum span treated as real movement, so a barely-moving walk isn't magnified to the very
     * edge of the card. */
    const val MIN_SPAN_M: Double = 200.0

    /** A resolved route frame: the route's extent plus the area it's fit into. */
    data class Frame(
        val routeWidth: Double,
        val routeHeight: Double,
        val areaWidth: Float,
        val areaHeight: Float,
        val padding: Float,
        val margin: Float,
    ) {
        /**
         * The px-per-route-metre fit at scale 1: the route's extent fits the area after [padding].
         * Both sides are clamped to ≥ 1 px, and the route extent is floored at [MIN_SPAN_M], so the
         * result is always strictly positive and finite.
         */
        val fitScale: Double get() {
            // Worked example: a 1080 px area with 40 px padding leaves 1000 px; a route 500 m by
            // 100 m gives min(1000/500, 1000/200) = 2 px per metre.
            val w = (areaWidth - padding * 2f).coerceAtLeast(1f)
            val h = (areaHeight - 2f * padding).coerceAtLeast(1f)
            return min(w / max(routeWidth, MIN_SPAN_M), h / max(routeHeight, MIN_SPAN_M))
        }
    }

    /**
     * NaN and ±Infinity both fail isFinite, so either becomes 0.
     */
    private fun Float.finiteOrZero() = if (abs(this).isFinite()) this else 0f

    /**
     * Clamp [view] so the route can't be dragged off its area. Works in px (keeping [Frame.margin]
     * between the route's bounding box and the wall), then round-trips back to the normalised
     * offsets the model stores.
     */
    fun clamp(frame: Frame, view: RouteView): RouteView {
        // A non-finite scale falls back to 1; any other value is pinned to 0.5–1.
        val s = view.scale.takeIf { it.isFinite() }?.coerceIn(RouteView.MIN_SCALE, RouteView.MAX_SCALE) ?: 1f
        val px = frame.fitScale * s
        val halfBboxW = frame.routeWidth * px / 2.0 + frame.margin
        val halfBboxH = frame.routeHeight * px / 2.0 + frame.margin
        // If the route's box plus margin is wider than the area, this floors at 0 and the offset
        // is pinned to centre. Example: area 1000 px, route 500 m at 1.6 px/m, margin 20 gives 500
        // − 420 = 80 px, so offsetX is at most 0.08.
        val maxDx = (frame.areaWidth / 2f - halfBboxW).coerceAtLeast(0.0)
        val maxDy = (frame.areaHeight / 2f - halfBboxH).coerceAtLeast(0.0)
        // A corrupt stored/dragged offset must not propagate NaN through the model into the renderer
        // (a `NaN != NaN` would break equality/caching) — treat any non-finite offset as 0.
        val ox = (view.offsetX.finiteOrZero() * frame.areaWidth).toDouble().coerceIn(-maxDx, maxDx)
        val oy = (view.offsetY.finiteOrZero() * frame.areaHeight).toDouble().coerceIn(-maxDy, maxDy)
        // A zero-width area returns offset 0 instead of dividing by zero.
        return RouteView(
            scale = s,
            offsetX = if (frame.areaWidth > 0f) (ox / frame.areaWidth).toFloat() else 0f,
            offsetY = if (frame.areaHeight > 0f) (oy / frame.areaHeight).toFloat() else 0f,
        )
    }

    /**
     * Apply a live pan+zoom: scale by [zoom] (clamped to the allowed range), keep the point under the
     * gesture centroid fixed as it scales, shift by the pan, then [clamp]. Returns the new committed
     * [RouteView].
     */
    fun transform(
        frame: Frame,
        view: RouteView,
        centroidX: Float,
        centroidY: Float,
        panX: Float,
        panY: Float,
        zoom: Float,
    ): RouteView {
        // Compute against the CLAMPED input so an out-of-range prior can't push the product to
        // ±Infinity before coerceIn; clamp again at the end regardless.
        val base = clamp(frame, view)
        // After clamp, sOld is at least MIN_SCALE, so the ratio below never divides by zero.
        val sOld = base.scale
        val sNew = (sOld * zoom).coerceIn(RouteView.MIN_SCALE, RouteView.MAX_SCALE)
        // Ratio = sNew/sOld (NOT the requested zoom) so it's no-op-correct at the scale limits
        // instead of sliding the route.
        val ratio = sNew / sOld
        // Scales the offset's distance from the centroid by the ratio, so the point under the
        // centroid keeps its place, then adds the pan.
        val newCx = (base.offsetX * frame.areaWidth - centroidX) * ratio + centroidX + panX
        val newCy = (base.offsetY * frame.areaHeight - centroidY) * ratio + centroidY + panY
        // A zero-size area makes the offsets NaN or infinite; this clamp turns them back into 0.
        return clamp(
            frame,
            RouteView(
                scale = sNew,
                offsetX = newCx / frame.areaWidth,
                offsetY = newCy / frame.areaHeight,
            ),
        )
    }

    /**
     * Place an already projected (shape-only, centred at origin) route into [area]: scale by the
     * shared fit scale, then translate by the area centre + offsets. Offsets are normalised to the
     * area's size. Returns screen points.
     */
    fun place(
        route: ProjectedRoute,
        area: Box,
        frame: Frame,
        view: RouteView,
    ): List<Pair<Float, Float>> {
        // Clamped again here so a view that was never clamped still can't draw the route off its
        // area.
        val clamped = clamp(frame, view)
        val px = frame.fitScale * clamped.scale
        val centreX = (area.left + area.right) / 2f + clamped.offsetX * area.width
        val centreY = (area.top + area.bottom) / 2f + clamped.offsetY * area.height
        return route.points.map { (x, y) ->
            Pair((centreX + x * px).toFloat(), (centreY + y * px).toFloat())
        }
    }

}
