/*
 * Paints a rounded rectangle in fill behind its children. The panel is non-opaque, so the corners
 * stay see-through and super paints no background over the fill.
 */
package eu.torrozo.player.ui

import java.awt.Color
import java.awt.Graphics
import javax.swing.JPanel

/** Rounded panel filled with [fill]. */
open class RoundPanel(
    var fill: Color = Theme.panel,
    private val radius: Int = 18,
) : JPanel() {
    init { isOpaque = false }

    override fun paintComponent(g: Graphics) {
        val g2 = Theme.aa(g.create())
        g2.color = fill
        g2.fillRoundRect(0, 0, width, height, radius, radius)
        g2.dispose()
        super.paintComponent(g)
    }
}
