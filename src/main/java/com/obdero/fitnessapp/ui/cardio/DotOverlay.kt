package com.obdero.fitnessapp.ui.cardio

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import androidx.core.graphics.ColorUtils
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * A single filled dot + ring drawn at a GeoPoint, in screen space, with an
 * optional halo behind it.
 */
class DotOverlay(
    private val point: GeoPoint,
    color: Int,
    ringColor: Int,
    private val radiusPx: Float,
    private val halo: Boolean = false,
) : Overlay() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = ringColor
        style = Paint.Style.FILL
    }
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // A soft wash behind the dot — translucent enough to leave the
        // map legible.
        this.color = ColorUtils.setAlphaComponent(color, 56)
        style = Paint.Style.FILL
    }
    /**
     * One Point is reused on every draw, so drawing makes no new objects.
     */
    private val screen = Point()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Draws only in the non-shadow pass, so each circle is painted once per frame.
        if (shadow) return
        mapView.projection.toPixels(point, screen)
        val cx = screen.x.toFloat()
        val cy = screen.y.toFloat()
        if (halo) canvas.drawCircle(cx, cy, radiusPx * 3f, haloPaint)
        // The ring is 1.45 times the radius (8 px gives 11.6 px). It is painted before the fill so
        // the dot sits on top. The halo is 3 times the radius (24 px).
        canvas.drawCircle(cx, cy, radiusPx + radiusPx * 0.45f, ring)  // outer ring
        canvas.drawCircle(cx, cy, radiusPx, fill)                     // position dot
    }
}
