/*
 * Draws a rounded card background, and a violet outline while the field has focus, before the
 * standard text painting. Then, whenever the field is empty, it overlays the hint in muted colour.
 */
package eu.torrozo.player.ui

import java.awt.BasicStroke
import java.awt.Graphics
import javax.swing.BorderFactory
import javax.swing.JTextField

/** Text field with grey placeholder, cyan caret and rounded violet focus ring. */
class HintField(hint: String) : JTextField() {
    var hint: String = hint
        set(value) {
            field = value
            // Repaints so a changed hint shows at once while the field is empty.
            repaint()
        }

    init {
        font = Theme.font(15f)
        foreground = Theme.text
        caretColor = Theme.cyan
        background = Theme.card
        // Not opaque, so the superclass skips its rectangular background and the rounded fill
        // stays visible.
        isOpaque = false
        border = BorderFactory.createEmptyBorder(8, 14, 8, 14)
    }
    override fun paintComponent(g: Graphics) {
        val g2 = Theme.aa(g.create())
        g2.color = Theme.card
        g2.fillRoundRect(0, 0, width, height, 14, 14)
        if (isFocusOwner) {
            g2.color = Theme.violet
            g2.stroke = BasicStroke(2f)
            g2.drawRoundRect(1, 1, width - 3, height - 3, 14, 14)
        }
        g2.dispose()
        super.paintComponent(g)
        if (text.isEmpty()) {
            val h = Theme.aa(g.create())
            h.color = Theme.muted
            h.font = font
            val fm = h.fontMetrics
            h.drawString(hint, insets.left, (height - fm.height) / 2 + fm.ascent)
            h.dispose()
        }
    }
}
