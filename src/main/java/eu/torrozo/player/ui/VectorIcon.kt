/*
 * An Icon that runs a drawing lambda written for a 24-unit coordinate space. It scales that
 * drawing to a square of the given size and paints it with a round 2-unit stroke in the mutable
 * color.
 */
package eu.torrozo.player.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.Icon

/** 24x24-es viewBox-s vektor ikon, bármelyik méretre skálázva. A megadott color-ral festve. */
class VectorIcon(private val size: Int, var color: Color = Theme.text, private val draw: Graphics2D.() -> Unit) :
    Icon {
    override fun getIconWidth() = size

    override fun getIconHeight() = size

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        // Draws on a copy of the Graphics, so the translate, scale and stroke do not leak to the
        // caller; the copy is disposed at the end.
        val g2 = Theme.aa(g.create())
        g2.translate(x, y)
        // For example, size 16 gives a factor of 16/24 ≈ 0.667, so the 2-unit stroke paints about
        // 1.33 px wide.
        g2.scale(size / 24.0, size / 24.0)
        g2.color = color
        g2.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        draw(g2)
        g2.dispose()
    }
}
