package eu.torrozo.player.ui

import java.awt.Component
import java.awt.Graphics
import java.awt.Rectangle

import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.plaf.basic.BasicComboBoxUI

/**
 * Negative input clamps to "0:00". 65 000 ms gives "1:05" and 3 725 000 ms gives "1:02:05".
 */
fun msText(ms: Long): String {
    // Integer division drops the sub-second part.
    val total = (ms / 1000).coerceAtLeast(0)
    return if (total >= 3600) {
        "%d:%02d:%02d".format(total / 3600, total % 3600 / 60, total % 60)
    } else {
        "%d:%02d".format(total / 60, total % 60)
    }
}

fun <T> styleCombo(box: JComboBox<T>) {
    box.font = Theme.font(14f)
    box.background = Theme.card
    box.foreground = Theme.text
    box.border = BorderFactory.createLineBorder(Theme.cardSelected, 1)
    box.ui = object : BasicComboBoxUI() {
        // An arrow button with no background, border or focus ring.
        override fun createArrowButton(): JButton = JButton(Icons.chevronDown()).apply {
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            border = BorderFactory.createEmptyBorder(0, 8, 0, 8)
        }

        // Fills with card colors instead of the default selection highlight.
        override fun paintCurrentValueBackground(g: Graphics, bounds: Rectangle, hasFocus: Boolean) {
            g.color = if (hasFocus) Theme.cardSelected else Theme.card
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height)
        }
    }
    box.renderer = object : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            list: JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean,
        ): Component {
            // The super call sets the text from the value. The colors and border are then
            // overridden.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            background = if (isSelected) Theme.violet else Theme.card
            foreground = Theme.text
            border = BorderFactory.createEmptyBorder(6, 10, 6, 10)
            return this
        }
    }
}
