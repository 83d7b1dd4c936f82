/*
 * Builds each app icon as a new VectorIcon of the requested size, from a lambda that calls fill
 * and draw with Java2D shapes in grid coordinates. Solid glyphs such as play, pause and next use
 * fill, and outline glyphs use draw. Star picks between the two with its filled flag. Open
 * outlines made of joined straight segments come from the private polyline helper. The default
 * size varies by icon, from 14 to 22.
 */
package eu.torrozo.player.ui

import java.awt.Graphics2D
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.GeneralPath
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import kotlin.math.cos
import kotlin.math.sin

/**
 * Stroke-based vector icons for the app shell, drawn in pure Java2D on a 24-unit grid
 * so they scale crisply and tint to the theme.
 */
object Icons {
    // ---- Player controls & media ----
    fun play(size: Int = 20) = VectorIcon(size) {
        fill(GeneralPath().apply { moveTo(7.0, 4.5); lineTo(19.5, 12.0); lineTo(7.0, 19.5); closePath() })
    }
    fun pause(size: Int = 20) = VectorIcon(size) {
        // Two bars 4 wide at x 6 and x 14 leave a 4-unit gap and span the same y range, 4.5 to
        // 19.5, as the play triangle.
        fill(RoundRectangle2D.Double(6.0, 4.5, 4.0, 15.0, 1.5, 1.5))
        fill(RoundRectangle2D.Double(14.0, 4.5, 4.0, 15.0, 1.5, 1.5))
    }
    /**
     * With forward set, two right-pointing triangles have their tips at x 11 and x 20. Otherwise
     * they are mirrored about x 12, so the tips sit at x 13 and x 4. Both are subpaths of one
     * GeneralPath, filled in a single call.
     */
    fun skip(size: Int = 20, forward: Boolean) = VectorIcon(size) {
        val p = GeneralPath()
        if (forward) {
            p.moveTo(3.0, 6.0); p.lineTo(11.0, 12.0); p.lineTo(3.0, 18.0); p.closePath()
            p.moveTo(12.0, 6.0); p.lineTo(20.0, 12.0); p.lineTo(12.0, 18.0); p.closePath()
        } else {
            p.moveTo(21.0, 6.0); p.lineTo(13.0, 12.0); p.lineTo(21.0, 18.0); p.closePath()
            p.moveTo(12.0, 6.0); p.lineTo(4.0, 12.0); p.lineTo(12.0, 18.0); p.closePath()
        }
        fill(p)
    }
    fun back(size: Int = 20) = VectorIcon(size) { draw(polyline(10.0 to 5.0, 3.0 to 12.0, 10.0 to 19.0)); draw(Line2D.Double(3.5, 12.0, 21.0, 12.0)) }
    fun next(size: Int = 20) = VectorIcon(size) {
        fill(GeneralPath().apply { moveTo(5.0, 5.0); lineTo(15.0, 12.0); lineTo(5.0, 19.0); closePath() })
        fill(RoundRectangle2D.Double(16.0, 5.0, 3.0, 14.0, 1.0, 1.0))
    }
    fun speaker(size: Int = 20, muted: Boolean = false) = VectorIcon(size) {
        fill(GeneralPath().apply { moveTo(3.0, 9.0); lineTo(7.0, 9.0); lineTo(12.0, 4.5); lineTo(12.0, 19.5); lineTo(7.0, 15.0); lineTo(3.0, 15.0); closePath() })
        if (muted) {
            // When muted, an X spanning x 15.5 to 21 replaces the two sound waves.
            draw(Line2D.Double(15.5, 9.0, 21.0, 15.0)); draw(Line2D.Double(21.0, 9.0, 15.5, 15.0))
        } else {
            // Arc2D angles are in degrees, counted counterclockwise from 3 o'clock, so a start of
            // -50 with an extent of 100 gives a right-facing arc. This one is centred at (14, 12)
            // with radius 5, and the next at (15, 12) with radii 8 by 8.5.
            draw(Arc2D.Double(9.0, 7.0, 10.0, 10.0, -50.0, 100.0, Arc2D.OPEN))
            draw(Arc2D.Double(7.0, 3.5, 16.0, 17.0, -50.0, 100.0, Arc2D.OPEN))
        }
    }
    fun fullscreen(size: Int = 20) = VectorIcon(size) {
        // m is the margin. Each polyline is one corner bracket with 6-unit legs; for example, the
        // top-left one runs (3, 9), (3, 3), (9, 3).
        val m = 3.0
        draw(polyline(m to m + 6, m to m, m + 6 to m))
        draw(polyline(21.0 - 6 to m, 21.0 to m, 21.0 to m + 6))
        draw(polyline(21.0 to 21.0 - 6, 21.0 to 21.0, 21.0 - 6 to 21.0))
        draw(polyline(m + 6 to 21.0, m to 21.0, m to 21.0 - 6))
    }
    fun star(size: Int = 20, filled: Boolean) = VectorIcon(size) {
        val p = GeneralPath()
        val cx = 12.0; val cy = 12.6; val outer = 10.0; val inner = 4.3
        // The ten vertices alternate between radius 10 and radius 4.3. The angle starts at -π/2,
        // which points up because Java2D's y axis grows downward, and steps by π/5. So i = 0 lands
        // at (12, 2.6), and the lowest tips reach y ≈ 20.7.
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) outer else inner
            val a = -Math.PI / 2 + i * Math.PI / 5
            val x = cx + r * cos(a); val y = cy + r * sin(a)
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.closePath()
        if (filled) fill(p) else draw(p)
    }

    // ---- Categories & status ----
    fun tv(size: Int = 22) = VectorIcon(size) {
        draw(RoundRectangle2D.Double(2.5, 5.0, 19.0, 13.0, 4.0, 4.0))
        draw(polyline(8.0 to 2.0, 12.0 to 5.0, 16.0 to 2.0))
    }
    fun film(size: Int = 20) = VectorIcon(size) {
        draw(RoundRectangle2D.Double(3.0, 4.0, 18.0, 16.0, 3.0, 3.0))
        draw(Line2D.Double(7.0, 4.0, 7.0, 20.0)); draw(Line2D.Double(17.0, 4.0, 17.0, 20.0))
        // Short rungs at y 8, 12 and 16 divide the side strips, x 3 to 7 and x 17 to 21, into
        // sprocket cells.
        for (y in listOf(8.0, 12.0, 16.0)) { draw(Line2D.Double(3.0, y, 7.0, y)); draw(Line2D.Double(17.0, y, 21.0, y)) }
    }
    fun guide(size: Int = 20) = VectorIcon(size) {
        draw(RoundRectangle2D.Double(2.5, 4.0, 19.0, 16.0, 3.0, 3.0))
        draw(Line2D.Double(2.5, 9.0, 21.5, 9.0))
        draw(Line2D.Double(8.0, 9.0, 8.0, 20.0))
        draw(Line2D.Double(8.0, 14.5, 21.5, 14.5))
    }
    fun list(size: Int = 16) = VectorIcon(size) {
        for (y in listOf(6.0, 12.0, 18.0)) {
            fill(Ellipse2D.Double(3.0, y - 1.5, 3.0, 3.0))
            draw(Line2D.Double(9.0, y, 21.0, y))
        }
    }
    fun clock(size: Int = 16) = VectorIcon(size) {
        draw(Ellipse2D.Double(3.0, 3.0, 18.0, 18.0))
        draw(polyline(12.0 to 7.0, 12.0 to 12.0, 16.0 to 14.0))
    }
    fun lock(size: Int = 16) = VectorIcon(size) {
        draw(RoundRectangle2D.Double(5.0, 11.0, 14.0, 10.0, 3.0, 3.0))
        // This draws the upper half of an ellipse in the box x 8 to 16, y 4 to 16, so its ends
        // fall at y 10. The next two lines extend them down to the body's top edge at y 11.
        draw(Arc2D.Double(8.0, 4.0, 8.0, 12.0, 0.0, 180.0, Arc2D.OPEN))
        draw(Line2D.Double(8.0, 10.0, 8.0, 11.0)); draw(Line2D.Double(16.0, 10.0, 16.0, 11.0))
        fill(Ellipse2D.Double(10.5, 14.5, 3.0, 3.0))
    }
    /**
     * Only search and chevronDown pass Theme.muted as a second VectorIcon argument.
     */
    fun search(size: Int = 18) = VectorIcon(size, Theme.muted) {
        draw(Ellipse2D.Double(4.0, 4.0, 12.0, 12.0)); draw(Line2D.Double(14.5, 14.5, 20.0, 20.0))
    }
    fun chevronDown(size: Int = 14) = VectorIcon(size, Theme.muted) {
        draw(polyline(6.0 to 9.0, 12.0 to 15.0, 18.0 to 9.0))
    }
    fun home(size: Int = 20) = VectorIcon(size) {
        draw(polyline(3.0 to 11.0, 12.0 to 3.5, 21.0 to 11.0))
        draw(polyline(6.0 to 9.0, 6.0 to 20.0, 18.0 to 20.0, 18.0 to 9.0))
    }
    /** A calendar glyph. */
    fun calendar(size: Int = 20) = VectorIcon(size) {
        draw(RoundRectangle2D.Double(3.0, 5.0, 18.0, 16.0, 3.0, 3.0))
        draw(Line2D.Double(3.0, 10.0, 21.0, 10.0))
        draw(Line2D.Double(8.0, 3.0, 8.0, 7.0)); draw(Line2D.Double(16.0, 3.0, 16.0, 7.0))
    }
    fun exit(size: Int = 20) = VectorIcon(size) {
        draw(polyline(13.0 to 4.0, 5.0 to 4.0, 5.0 to 20.0, 13.0 to 20.0))
        draw(Line2D.Double(10.0, 12.0, 21.0, 12.0))
        draw(polyline(17.0 to 8.0, 21.0 to 12.0, 17.0 to 16.0))
    }
    fun user(size: Int = 20) = VectorIcon(size) {
        draw(Ellipse2D.Double(8.0, 3.5, 8.0, 8.0))
        // The box reaches y 29, but only the upper half is drawn, so the shoulders curve from (4,
        // 21) up to (12, 13) and back down to (20, 21).
        draw(Arc2D.Double(4.0, 13.0, 16.0, 16.0, 0.0, 180.0, Arc2D.OPEN))
    }
    fun gear(size: Int = 20) = VectorIcon(size) {
        val cx = 12.0; val cy = 12.0
        val p = Path2D.Double()
        val teeth = 8; val outer = 10.0; val inner = 7.6
        // The 16 steps alternate between tooth radius 10 and gap radius 7.6. Since a is π·i/8,
        // each step advances 22.5°.
        for (i in 0 until teeth * 2) {
            val r = if (i % 2 == 0) outer else inner
            val a = Math.PI * i / teeth
            // Each step draws a flat arc chord from a1 to a2, about 18.75° wide because π/8/2.4 ≈
            // 9.4° on each side. The lineTo that opens the next step crosses radii and forms the
            // slanted tooth flanks.
            val a1 = a - Math.PI / teeth / 2.4; val a2 = a + Math.PI / teeth / 2.4
            if (i == 0) p.moveTo(cx + r * cos(a1), cy + r * sin(a1)) else p.lineTo(cx + r * cos(a1), cy + r * sin(a1))
            p.lineTo(cx + r * cos(a2), cy + r * sin(a2))
        }
        p.closePath(); draw(p)
        draw(Ellipse2D.Double(cx - 3.5, cy - 3.5, 7.0, 7.0))
    }
    fun cast(size: Int = 20) = VectorIcon(size) {
        draw(polyline(2.5 to 8.5, 2.5 to 4.5, 21.5 to 4.5, 21.5 to 19.5, 13.5 to 19.5))
        fill(Ellipse2D.Double(1.5, 18.0, 3.0, 3.0))
        // Both arcs share the centre (2.5, 19.5), with radii 4.5 and 8. They sweep a quarter turn
        // from 3 o'clock to 12 o'clock, radiating up and right from the dot. The negative box x
        // keeps that centre near the left edge.
        draw(Arc2D.Double(-2.0, 15.0, 9.0, 9.0, 0.0, 90.0, Arc2D.OPEN))
        draw(Arc2D.Double(-5.5, 11.5, 16.0, 16.0, 0.0, 90.0, Arc2D.OPEN))
    }

    /**
     * The first point becomes moveTo and every later one lineTo, and the path is never closed. No
     * points yields an empty path, and a single point only moves.
     */
    private fun polyline(vararg pts: Pair<Double, Double>): Path2D.Double = Path2D.Double().apply {
        pts.forEachIndexed { i, (x, y) -> if (i == 0) moveTo(x, y) else lineTo(x, y) }
    }
}
