/*
 * Full-size overlay that dims everything beneath it with a nearly opaque black fill and shows one
 * large centred message. show sets the text and makes the overlay visible.
 */
package eu.torrozo.player.ui

import java.awt.Color
import java.awt.Graphics
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

class MessageGlass : JPanel(GridBagLayout()) {
    private val label = JLabel("", SwingConstants.CENTER).apply {
        font = Theme.font(34f, bold = true)
        foreground = Theme.text
    }
    init {
        // Not opaque, so the translucent fill painted here lets the content beneath show through.
        isOpaque = false
        add(label)
        // swallows mouse events so they don't reach the components underneath
        addMouseListener(object : MouseAdapter() {})
    }
    fun show(text: String) { label.text = text; isVisible = true }
    override fun paintComponent(g: Graphics) {
        g.color = Color(0, 0, 0, 225)
        g.fillRect(0, 0, width, height)
        super.paintComponent(g)
    }
}
