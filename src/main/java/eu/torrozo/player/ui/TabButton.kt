/*
 * Flat navigation tab: no fill, border or focus ring. The text is bright while the tab is hovered
 * or active, and an active tab gets a cyan underline. Setting active and the mouse entering or
 * leaving each call repaint, and paintComponent rebuilds the look from these two flags.
 */
package eu.torrozo.player.ui

import java.awt.Graphics
import java.awt.event.MouseAdapter

import javax.swing.BorderFactory
import javax.swing.JButton

/** Karta v navigácii (domov / živé / filmy …). */
class TabButton : JButton() {
    var active = false
        set(value) {
            field = value
            repaint()
        }
    private var hover = false

    init {
        font = Theme.font(16f, bold = true)
        foreground = Theme.muted
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isFocusable = false
        isOpaque = false
        cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        border = BorderFactory.createEmptyBorder(8, 14, 10, 14)
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: java.awt.event.MouseEvent) {
                hover = true; repaint()
            }
            override fun mouseExited(e: java.awt.event.MouseEvent) {
                hover = false; repaint()
            }
        })
    }

    override fun paintComponent(g: Graphics) {
        // The foreground is set before super paints, so the text uses the new color in this same
        // pass.
        foreground = if (active || hover) Theme.text else Theme.muted
        super.paintComponent(g)
        if (active) { // podčiarknutie modrou
            // Drawing on g.create() keeps color changes off the Graphics passed in, and dispose
            // frees the copy.
            val g2 = Theme.aa(g.create())
            g2.color = Theme.cyan
            // The bar is inset 14px on each side, matching the border padding, is 3px tall and
            // ends 1px above the bottom; a 100px wide button gets a 72px bar starting at x=14.
            g2.fillRoundRect(14, height - 4, width - 28, 3, 3, 3)
            g2.dispose()
        }
    }
}
