/*
 * Renders SVG assets in Compose. SvgCache parses each file once and keeps the SvgDoc. SvgArt
 * scales the viewBox into the canvas, then for each node combines the view matrix with the node's
 * transform, builds the Path through PreparedSvg, and paints the fill and then the stroke with
 * brushes from brush. Path points, gradient ends and stroke width all share one scaling.
 */
package com.obdero.fitnessapp.levels

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.ConcurrentHashMap

/** The level art's SVG assets (src/main/assets), each read and parsed once per process. */
internal object SvgCache {
    /**
     * Shared across threads: getOrPut on a ConcurrentHashMap can parse twice when two threads miss
     * at once, but each caller still gets a complete SvgDoc.
     */
    private val docs = ConcurrentHashMap<String, SvgDoc>()

    fun load(context: Context, file: String): SvgDoc = docs.getOrPut(file) {
        // use closes the reader even if reading fails; a failed parse stores nothing, so the next
        // load tries again.
        SvgDoc.parse(context.assets.open(file).bufferedReader().use { it.readText() })
    }
}

/** Turns an [SvgDoc]'s path commands into Compose paths. */
internal object PreparedSvg {
    /** The commands as a [Path], each point mapped through [m] ([a b c d e f], as in SvgDoc). */
    fun buildPath(cmds: List<SvgDoc.Cmd>, m: FloatArray): Path {
        val path = Path()
        // Every point goes through the full matrix, so the path comes out in canvas pixels.
        fun at(x: Float, y: Float) = SvgDoc.apply(m, x, y)
        for (c in cmds) when (c) {
            is SvgDoc.Cmd.Move -> at(c.x, c.y).let { (x, y) -> path.moveTo(x, y) }
            is SvgDoc.Cmd.Line -> at(c.x, c.y).let { (x, y) -> path.lineTo(x, y) }
            is SvgDoc.Cmd.Cubic -> {
                val (x1, y1) = at(c.x1, c.y1)
                val (x2, y2) = at(c.x2, c.y2)
                val (x, y) = at(c.x, c.y)
                path.cubicTo(x1, y1, x2, y2, x, y)
            }
            SvgDoc.Cmd.Close -> path.close()
        }
        return path
    }
}

/**
 * Draws the SVG asset [file] scaled to fit the size [modifier] gives: each shape's fill (a colour
 * or a linear gradient) and stroke, with its transform and opacity. The art is drawn still; the
 * placeholder assets shipped here have no animation for [animate] to run.
 */
@Composable
internal fun SvgArt(file: String, modifier: Modifier = Modifier, animate: Boolean = true) {
    val context = LocalContext.current
    // Keyed on file, so switching assets reloads the doc while later compositions reuse the parsed
    // one.
    val doc = remember(file) { SvgCache.load(context, file) }
    Canvas(modifier) {
        val (vx, vy, vw, vh) = doc.viewBox
        // One uniform factor, the smaller of the two, keeps the aspect ratio: a 120×120 viewBox in
        // a 240×180 canvas gets s = 1.5 and fills 180×180 from the top-left corner.
        val s = minOf(size.width / vw, size.height / vh)
        // This matrix maps (x, y) to (s·x − vx·s, s·y − vy·s), which moves the viewBox origin onto
        // the canvas origin.
        val view = floatArrayOf(s, 0f, 0f, s, -vx * s, -vy * s)
        for (node in doc.nodes) {
            val m = SvgDoc.multiply(view, node.transform)
            val path = PreparedSvg.buildPath(node.cmds, m)
            // The fill is painted before the stroke so the stroke lies on top; a gradient
            // reference with an unknown id yields no brush and is skipped.
            node.fill?.let { brush(doc, it, m, node.cmds) }?.let { drawPath(path, it, alpha = node.opacity) }
            node.stroke?.let { brush(doc, it, m, node.cmds) }?.let {
                val cap = if (node.roundCap) StrokeCap.Round else StrokeCap.Butt
                val join = if (node.roundJoin) StrokeJoin.Round else StrokeJoin.Miter
                // Stroke width is in viewBox units, so it is multiplied by s like the coordinates.
                drawPath(path, it, alpha = node.opacity, style = Stroke(node.strokeWidth * s, cap = cap, join = join))
            }
        }
    }
}

/** A fill as a brush; a gradient's end points are in user space or in the shape's bounds. */
private fun brush(doc: SvgDoc, fill: SvgDoc.Fill, m: FloatArray, cmds: List<SvgDoc.Cmd>): Brush? = when (fill) {
    is SvgDoc.Fill.Solid -> SolidColor(Color(fill.argb))
    is SvgDoc.Fill.Ref -> doc.gradients[fill.id]?.let { g ->
        val (x0, y0, x1, y1) = SvgDoc.bounds(cmds)
        // Outside user space, gradient coordinates are fractions of the shape's untransformed
        // bounds: with bounds x 10..50, x 0.5 gives 30, and then the node's matrix applies.
        fun point(x: Float, y: Float) = (if (g.userSpace) SvgDoc.apply(m, x, y)
            else SvgDoc.apply(m, x0 + x * (x1 - x0), y0 + y * (y1 - y0))).let { (px, py) -> Offset(px, py) }
        // Each stop becomes an offset and colour pair, kept in the gradient's order.
        Brush.linearGradient(
            *g.stops.map { (offset, argb) -> offset to Color(argb) }.toTypedArray(),
            start = point(g.x1, g.y1),
            end = point(g.x2, g.y2),
        )
    }
}
