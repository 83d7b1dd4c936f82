/*
 * A button that draws its own rounded background: violet for primary or hovered buttons, card
 * colour otherwise and for disabled ones. A cyan outline is drawn while it holds focus. The mouse
 * listener keeps the hover flag current, and both listeners trigger repaints. paintComponent fills
 * the shape first and then lets the superclass draw the text on top.
 */
package eu.torrozo.player.ui

import java.awt.BasicStroke
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Insets
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton

/** Primární (vio) / sekundární (karta, vio hover) Arxon tlačítko. */
class ArxButton(text: String, private val primary: Boolean = false) : JButton(text) {
    private var hover = false

    init {
        font = Theme.font(14f, primary)
        foreground = Theme.text
        // With these flags off, the look-and-feel paints no background, border or focus ring, so
        // only paintComponent's shapes and the text appear.
        isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        margin = Insets(8, 16, 8, 16)
        // The empty border supplies the 8/16 px padding around the text.
        border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: MouseEvent)  { hover = false; repaint() }
        })
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) = repaint()
            override fun focusLost(e: FocusEvent) = repaint()
        })
    }

    override fun paintComponent(g: Graphics) {
        val g2 = Theme.aa(g.create())
        // Order matters: a disabled state overrides pressed, and pressed (darker violet) overrides
        // hover or primary.
        g2.color = when {
            !isEnabled -> Theme.card
            model.isPressed -> Theme.violet.darker()
            hover || primary -> Theme.violet
            else -> Theme.card
        }
        g2.fillRoundRect(0, 0, width, height, 12, 12)
        // The 2 px stroke is inset by 1 px with size − 3, so the whole outline stays inside the
        // component bounds.
        if (isFocusOwner) { g2.color = Theme.cyan; g2.stroke = BasicStroke(2f); g2.drawRoundRect(1, 1, width - 3, height - 3, 12, 12) }
        g2.dispose()
        // Called after the fill so the label is drawn over it; content-area filling is off, so
        // this adds no background.
        super.paintComponent(g)
    }
}
