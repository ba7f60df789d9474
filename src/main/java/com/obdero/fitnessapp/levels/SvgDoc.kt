/*
 * Parses SVG text into drawable nodes, gradient definitions and reusable command lists using a
 * single regex pass over the tags, with no XML tree. The parse loop keeps state while it walks the
 * tags: a stack of composed group transforms, a `defs` nesting counter, the gradient and filter
 * currently open, and the shape currently open along with any motion found inside it. Open tags
 * update this state. Close tags turn it into results: gradients are stored when their tag closes,
 * and shapes with children become nodes only when their close tag is reached. The path, transform
 * and bounds helpers all use the same six-element affine array layout.
 */
package com.obdero.fitnessapp.levels

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Minimal SVG parser that walks the tag stream and keeps the document structure:
 * - the `<defs>` block, so gradient fills and named shapes can be used by the shapes that
 *   reference them;
 * - `<g transform="…">` groups, composed into every shape's transform;
 * - `<animateTransform>` inside a gradient, read as its `rotate(deg from 'cx cy')`;
 * - `<animateMotion>`/`<mpath>`, read as a point travelling a named path.
 */
internal class SvgDoc(
    val viewBox: List<Float>,
    val nodes: List<Node>,
    val gradients: Map<String, Gradient>,
    /** Command lists of the shapes declared with an id inside `<defs>`, by id. */
    val namedPaths: Map<String, List<Cmd>>,
) {
    /** A path command in the *viewBox* space, before the node transform. */
    sealed interface Cmd {
        data class Move(val x: Float, val y: Float) : Cmd
        data class Line(val x: Float, val y: Float) : Cmd
        /**
         * The first two pairs are the control points and the last pair is the end point; every
         * coordinate is already absolute because `parsePath` resolves relative commands.
         */
        data class Cubic(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val x: Float, val y: Float) : Cmd
        /**
         * Carries no point, so `bounds` skips it; `parsePath` moves the current point back to the
         * subpath start when it emits this.
         */
        data object Close : Cmd
    }

    /**
     * `Solid` holds a Long colour whose alpha byte `parseColor` always sets to fully opaque; `Ref`
     * holds a bare id to be looked up in `gradients`.
     */
    sealed interface Fill {
        data class Solid(val argb: Long) : Fill
        data class Ref(val id: String) : Fill
    }

    /**
     * A linear gradient. [userSpace] is set for `gradientUnits="userSpaceOnUse"`.
     *
     * [rotateSeconds] carries an animateTransform rotate: its duration in seconds, with
     * [rotateCx]/[rotateCy] as the pivot.
     */
    data class Gradient(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        val userSpace: Boolean,
        val stops: List<Pair<Float, Long>>,
        val rotateSeconds: Float? = null,
        val rotateCx: Float = 0f,
        val rotateCy: Float = 0f,
    )

    /** `<animateMotion>` + `<mpath>`: one point riding the named path. */
    data class Motion(val pathId: String, val seconds: Float, val beginSeconds: Float, val reverse: Boolean)

    /**
     * One drawable shape, built by `addNode` only for shapes outside `defs`; a null `fill` or
     * `stroke` means that part is not painted.
     */
    data class Node(
        val cmds: List<Cmd>,
        /** The composed group/own transform: [a b c d e f] with x' = a*x + c*y + e. */
        val transform: FloatArray,
        val fill: Fill?,
        val stroke: Fill?,
        val strokeWidth: Float,
        val opacity: Float,
        val roundCap: Boolean,
        val roundJoin: Boolean,
        val dash: FloatArray?,
        val dashOffset: Float,
        /** Declared path length. */
        val pathLength: Float?,
        /** feGaussianBlur stdDeviation of the filter this node references, if any. */
        val blur: Float?,
        val motion: Motion?,
    )

    companion object {
        const val DESIGN_ORANGE: Long = 0xFFFF7A1A

        /**
         * Group 1 is the slash of a closing tag, group 2 the letters-only tag name, group 3 the
         * raw attribute text and group 4 the slash of a self-closing tag; the quoted-string branch
         * lets `>` appear inside attribute values, and `<?` or `<!` tags never match because a
         * letter must follow `<`.
         */
        private val TAG = Regex("<(/?)([a-zA-Z]+)((?:[^>\"]|\"[^\"]*\")*?)(/?)>")
        /**
         * Only double-quoted values are captured, and names may contain `:` and `-` so that
         * `xlink:href` and `stroke-width` are found.
         */
        private val ATTR = Regex("([a-zA-Z:-]+)=\"([^\"]*)\"")
        /**
         * Matches forms such as `-1.5e3`, `10.` and `.5`; a leading `+` is not included in the
         * match.
         */
        private val NUMBER = Regex("-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")

        fun parse(text: String): SvgDoc {
            var viewBox: List<Float> = listOf(0f, 0f, 100f, 100f)
            val nodes = mutableListOf<Node>()
            val gradients = mutableMapOf<String, Gradient>()
            val defs = mutableMapOf<String, List<Cmd>>()
            // Maps a filter id to its blur; `addNode` reads this when it builds a node, so a
            // filter defined after the shape that references it gives that shape no blur.
            val blurs = mutableMapOf<String, Float>()

            // Each entry is already composed with its parent, so the last entry alone is the full
            // ancestor transform.
            val groups = ArrayDeque<FloatArray>()
            // A counter rather than a flag so nested `defs` blocks only end at the outermost close
            // tag.
            var defsDepth = 0
            var curGradId: String? = null
            var curGradAttr: Map<String, String> = emptyMap()
            var curStops = mutableListOf<Pair<Float, Long>>()
            // Holds duration, pivot x and pivot y, in that order.
            var curRotate: Triple<Float, Float, Float>? = null
            var currentFilterId: String? = null

            // Shape currently open in the body (so its <animateMotion>/<mpath> children attach).
            var openShape: Pair<Map<String, String>, String>? = null
            // `animateMotion` attributes wait in `pendingMotionAttrs` until an `mpath` supplies
            // the path id, and the finished `Motion` then waits until the enclosing shape closes.
            var pendingMotion: Motion? = null
            var pendingMotionAttrs: Map<String, String>? = null

            // An empty stack means the shape is outside any group, so the identity is used.
            fun currentGroup(): FloatArray = groups.lastOrNull() ?: identity()

            // Returns without a result for unknown tags and for a `path` without `d`; inside
            // `defs` only shapes that have an id are kept, as raw commands with no transform or
            // style.
            fun addNode(tag: String, a: Map<String, String>, motion: Motion?) {
                val cmds = when (tag) {
                    "circle" -> circle(a.f("cx"), a.f("cy"), a.f("r"))
                    "line" -> listOf(
                        Cmd.Move(a.f("x1"), a.f("y1")),
                        Cmd.Line(a.f("x2"), a.f("y2")),
                    )
                    "path" -> parsePath(a["d"] ?: return)
                    else -> return
                }
                if (defsDepth > 0) {
                    a["id"]?.let { id -> defs[id] = cmds }
                    return
                }
                // The group matrix is on the left, so the shape's own transform is applied to
                // points first. Paths and circles with no `fill` get black, lines never get a
                // fill, and stroke width and opacity both default to 1.
                nodes += Node(
                    cmds = cmds,
                    transform = multiply(currentGroup(), parseTransform(a["transform"])),
                    fill = if (tag == "line") null else parseFill(a["fill"] ?: "#000"),
                    stroke = a["stroke"]?.let { parseFill(it) },
                    strokeWidth = a["stroke-width"]?.toFloatOrNull() ?: 1f,
                    opacity = a["opacity"]?.toFloatOrNull() ?: 1f,
                    roundCap = a["stroke-linecap"] == "round",
                    roundJoin = a["stroke-linejoin"] == "round",
                    dash = a["stroke-dasharray"]?.let { v ->
                        NUMBER.findAll(v).map { it.value.toFloat() }.toList().toFloatArray()
                    },
                    dashOffset = a["stroke-dashoffset"]?.toFloatOrNull() ?: 0f,
                    pathLength = a["pathLength"]?.toFloatOrNull(),
                    blur = a["filter"]?.let { ref -> blurs[ref.removePrefix("url(#").removeSuffix(")")] },
                    motion = motion,
                )
            }

            for (m in TAG.findAll(text)) {
                val isClose = m.groupValues[1] == "/"
                val name = m.groupValues[2]
                val selfClose = m.groupValues[4] == "/"
                // `associate` keeps the last value when an attribute name repeats.
                val a = ATTR.findAll(m.groupValues[3]).associate { it.groupValues[1] to it.groupValues[2] }

                if (isClose) {
                    when (name) {
                        "defs" -> defsDepth--
                        "g" -> groups.removeLastOrNull()
                        "linearGradient" -> {
                            // Building the gradient at the close tag ensures it includes every
                            // `stop` and `animateTransform` between the open and close tags; a
                            // gradient with no id is dropped. When `x2` is absent, a bounding-box
                            // gradient runs across the full width (1) and a user-space one
                            // collapses to 0.
                            curGradId?.let { id ->
                                val userSpace = curGradAttr["gradientUnits"] == "userSpaceOnUse"
                                gradients[id] = Gradient(
                                    x1 = curGradAttr["x1"]?.toFloatOrNull() ?: 0f,
                                    y1 = curGradAttr["y1"]?.toFloatOrNull() ?: 0f,
                                    x2 = curGradAttr["x2"]?.toFloatOrNull() ?: if (userSpace) 0f else 1f,
                                    y2 = curGradAttr["y2"]?.toFloatOrNull() ?: 0f,
                                    userSpace = userSpace,
                                    stops = curStops.toList(),
                                    rotateSeconds = curRotate?.first,
                                    rotateCx = curRotate?.second ?: 0f,
                                    rotateCy = curRotate?.third ?: 0f,
                                )
                            }
                            // Clearing the id makes any later `animateTransform` outside a
                            // gradient fall through the check at the open-tag branch.
                            curGradId = null
                        }
                        "filter" -> currentFilterId = null
                        "path", "circle", "line" -> {
                            // `addNode` checks `defsDepth` at this point, so a shape with children
                            // inside `defs` is still stored as a named path.
                            openShape?.let { (shapeAttrs, shapeTag) ->
                                addNode(shapeTag, shapeAttrs, pendingMotion)
                                openShape = null
                                pendingMotion = null
                            }
                        }
                    }
                    // Close tags for any other element are ignored.
                    continue
                }

                // A `stop` offset of `50%` becomes 0.5, `0.3` stays 0.3 and anything unreadable
                // becomes 0; an unreadable `stop-color` becomes opaque black. A self-closing
                // `defs` or `g` changes no state, because no close tag will come to undo it.
                when (name) {
                    "svg" -> a["viewBox"]?.let { v ->
                        viewBox = NUMBER.findAll(v).map { it.value.toFloat() }.toList()
                    }
                    "defs" -> if (!selfClose) defsDepth++
                    "g" -> if (!selfClose) groups.addLast(multiply(currentGroup(), parseTransform(a["transform"])))
                    "linearGradient" -> {
                        curGradId = a["id"]
                        curGradAttr = a
                        curStops = mutableListOf()
                        curRotate = null
                    }
                    "animateTransform" -> {
                        // From `from="0 50 50"` only the pivot (50, 50) is kept; the start angle
                        // at index 0 is not read.
                        if (curGradId != null && a["type"] == "rotate") {
                            val from = NUMBER.findAll(a["from"] ?: "")
                                .map { it.value.toFloat() }.toList()
                            curRotate = Triple(
                                seconds(a["dur"]),
                                from.getOrElse(1) { 0f },
                                from.getOrElse(2) { 0f },
                            )
                        }
                    }
                    "stop" -> curStops += ((a["offset"]?.trim()?.let { o ->
                        if (o.endsWith("%")) o.dropLast(1).toFloatOrNull()?.div(100f) else o.toFloatOrNull()
                    } ?: 0f) to
                        (parseColor(a["stop-color"] ?: "#000") ?: 0xFF000000))
                    "filter" -> currentFilterId = a["id"]
                    "feGaussianBlur" -> currentFilterId?.let { id ->
                        blurs[id] = a["stdDeviation"]?.toFloatOrNull() ?: 0f
                    }
                    "animateMotion" -> pendingMotionAttrs = a
                    "mpath" -> pendingMotionAttrs?.let { ma ->
                        val ref = (a["href"] ?: a["xlink:href"] ?: "").removePrefix("#")
                        // keyPoints starting at "1" means the path runs end→start
                        pendingMotion = Motion(
                            ref,
                            seconds(ma["dur"]),
                            seconds(ma["begin"]),
                            ma["keyPoints"]?.trim()?.startsWith("1") == true,
                        )
                        // Cleared so that a later `mpath` without its own `animateMotion` cannot
                        // reuse these attributes.
                        pendingMotionAttrs = null
                    }
                    "path", "circle", "line" -> {
                        // Self-closing shapes can have no motion child, so they are added at once;
                        // other shapes wait for their close tag.
                        if (selfClose) addNode(name, a, null) else openShape = a to name
                    }
                }
            }
            return SvgDoc(viewBox, nodes, gradients, defs)
        }

        /**
         * A missing or unreadable attribute gives 0.
         */
        private fun Map<String, String>.f(key: String): Float = this[key]?.toFloatOrNull() ?: 0f

        /**
         * `"2.5s"` gives 2.5; `"300ms"` becomes `"300m"` after the suffix is removed and so gives
         * 0, as does `"indefinite"`.
         */
        private fun seconds(v: String?): Float =
            v?.trim()?.removeSuffix("s")?.toFloatOrNull() ?: 0f

        /**
         * `none` gives null (nothing painted); a colour that `parseColor` does not recognise also
         * gives null.
         */
        fun parseFill(text: String): Fill? {
            val t = text.trim()
            if (t == "none") return null
            if (t.startsWith("url(#")) return Fill.Ref(t.removePrefix("url(#").removeSuffix(")"))
            return parseColor(t)?.let { Fill.Solid(it) }
        }

        /**
         * Only `white`, `black`, `#rgb` and `#rrggbb` are recognised; `#f80` expands to `ff8800`.
         * The alpha byte is ORed in so the result is always opaque, and non-hex digits after `#`
         * make `toLong` throw `NumberFormatException`.
         */
        fun parseColor(text: String): Long? {
            val t = text.trim().lowercase()
            if (t == "white") return 0xFFFFFFFF
            if (t == "black") return 0xFF000000
            if (t.startsWith("#")) {
                val hex = when (t.length) {
                    4 -> t.drop(1).map { "$it$it" }.joinToString("")
                    7 -> t.drop(1)
                    else -> return null
                }
                return (0xFF000000 or hex.toLong(16))
            }
            return null
        }

        fun parsePath(d: String): List<Cmd> {
            val cmds = mutableListOf<Cmd>()
            // Splits `d` into command letters and numbers, so `10-5` yields `10` and `-5`. Only M,
            // L, H, V, C and Z, in either case, are recognised as letters.
            val tokens = Regex("[MLHVCZmlhvcz]|-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")
                .findAll(d).map { it.value }.toList()
            var i = 0
            var cmd = 'M'
            var rel = false
            var x = 0f
            var y = 0f
            var sx = 0f
            var sy = 0f
            // Throws `IndexOutOfBoundsException` if the data ends partway through a command.
            fun num() = tokens[i++].toFloat()
            while (i < tokens.size) {
                // A number with no letter before it repeats the last command, following SVG's
                // implicit repetition.
                if (tokens[i].length == 1 && tokens[i][0].isLetter()) {
                    val c = tokens[i++][0]
                    cmd = c.uppercaseChar()
                    rel = c.isLowerCase()
                    // Moving back to the subpath start means a relative command after Z is
                    // measured from that start point.
                    if (cmd == 'Z') { cmds += Cmd.Close; x = sx; y = sy; continue }
                }
                // The offset is taken once per command, so all six coordinates of a relative C are
                // measured from the same starting point.
                val ox = if (rel) x else 0f
                val oy = if (rel) y else 0f
                when (cmd) {
                    'M' -> { x = ox + num(); y = oy + num(); sx = x; sy = y; cmds += Cmd.Move(x, y); cmd = 'L' }
                    'L' -> { x = ox + num(); y = oy + num(); cmds += Cmd.Line(x, y) }
                    'H' -> { x = ox + num(); cmds += Cmd.Line(x, y) }
                    'V' -> { y = oy + num(); cmds += Cmd.Line(x, y) }
                    'C' -> {
                        val x1 = ox + num(); val y1 = oy + num(); val x2 = ox + num(); val y2 = oy + num()
                        val ex = ox + num(); val ey = oy + num()
                        cmds += Cmd.Cubic(x1, y1, x2, y2, ex, ey); x = ex; y = ey
                    }
                    else -> i++
                }
            }
            return cmds
        }

        /** Circle as four cubic quadrants. */
        fun circle(cx: Float, cy: Float, r: Float): List<Cmd> {
            // This is the standard handle ratio for approximating a quarter circle with a cubic
            // Bézier; for r = 10, k ≈ 5.52.
            val k = 0.5522848f * r
            return listOf(
                Cmd.Move(cx + r, cy),
                Cmd.Cubic(cx + r, cy + k, cx + k, cy + r, cx, cy + r),
                Cmd.Cubic(cx - k, cy + r, cx - r, cy + k, cx - r, cy),
                Cmd.Cubic(cx - r, cy - k, cx - k, cy - r, cx, cy - r),
                Cmd.Cubic(cx + k, cy - r, cx + r, cy - k, cx + r, cy),
                Cmd.Close,
            )
        }

        // [a b c d e f]: x' = a*x + c*y + e; y' = b*x + d*y + f
        fun identity() = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)

        /**
         * Returns m·n, which applies n to a point first and then m. Example: `multiply` of
         * translate(10,0) and rotate(90) maps (1,0) to (0,1) and then to (10,1).
         */
        fun multiply(m: FloatArray, n: FloatArray): FloatArray = floatArrayOf(
            m[0] * n[0] + m[2] * n[1],
            m[1] * n[0] + m[3] * n[1],
            m[0] * n[2] + m[2] * n[3],
            m[1] * n[2] + m[3] * n[3],
            m[0] * n[4] + m[2] * n[5] + m[4],
            m[1] * n[4] + m[3] * n[5] + m[5],
        )

        /**
         * Only `translate` and `rotate` are read, and other transform functions are skipped. Each
         * step is right-multiplied, so the rightmost function in the text acts on points first,
         * and any missing argument is 0.
         */
        fun parseTransform(text: String?): FloatArray {
            var m = identity()
            if (text == null) return m
            for (g in Regex("(translate|rotate)\\(([^)]*)\\)").findAll(text)) {
                val args = NUMBER.findAll(g.groupValues[2])
                    .map { it.value.toFloat() }.toList()
                val t = when (g.groupValues[1]) {
                    "translate" -> floatArrayOf(1f, 0f, 0f, 1f, args.getOrElse(0) { 0f }, args.getOrElse(1) { 0f })
                    else -> {
                        // Rotates about (cx, cy). Example: rotate(90 10 0) gives e = 10 and f =
                        // -10, so (10,0) maps to itself.
                        val rad = Math.toRadians(args.getOrElse(0) { 0f }.toDouble())
                        val c = cos(rad).toFloat()
                        val s = sin(rad).toFloat()
                        val cx = args.getOrElse(1) { 0f }
                        val cy = args.getOrElse(2) { 0f }
                        // x' = c*x - s*y + (cx - c*cx + s*cy); y' = s*x + c*y + (cy - s*cx - c*cy)
                        floatArrayOf(c, s, -s, c, cx - c * cx + s * cy, cy - s * cx - c * cy)
                    }
                }
                m = multiply(m, t)
            }
            return m
        }

        /**
         * Maps one point through the matrix using the same column layout as `multiply`.
         */
        fun apply(m: FloatArray, x: Float, y: Float): Pair<Float, Float> =
            (m[0] * x + m[2] * y + m[4]) to (m[1] * x + m[3] * y + m[5])

        /** Untransformed bounds of a command list, control points included: [minX, minY, maxX, maxY]. */
        fun bounds(cmds: List<Cmd>): FloatArray {
            // Starts from opposite extremes, so an empty list, or one with only Close, returns min
            // greater than max.
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            fun add(x: Float, y: Float) {
                minX = min(minX, x); minY = min(minY, y); maxX = max(maxX, x); maxY = max(maxY, y)
            }
            // Cubic control points are included, so the box can be larger than the curve itself.
            for (c in cmds) when (c) {
                is Cmd.Move -> add(c.x, c.y)
                is Cmd.Line -> add(c.x, c.y)
                is Cmd.Cubic -> { add(c.x1, c.y1); add(c.x2, c.y2); add(c.x, c.y) }
                Cmd.Close -> Unit
            }
            return floatArrayOf(minX, minY, maxX, maxY)
        }
    }
}
