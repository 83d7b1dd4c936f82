/*
 * Paints each list entry as a rounded card. The JList calls getListCellRendererComponent to load
 * one entry's title, count, icon and state into this single shared component, then paints it, so
 * the fields hold only the most recent entry. Colours and fonts come from Theme, and
 * Theme.ellipsize shortens the title to fit the room left beside the icon and count capsule.
 */
package eu.torrozo.player.ui

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Tile-style cell: rounded card, selection accent bar, optional icon and a
 * right-aligned count capsule.
 */
class TileRenderer<T>(
    private val titleOf: (T) -> String,
    private val countOf: (T) -> String? = { null },
    private val iconOf: (T) -> VectorIcon? = { null },
) : JComponent(), ListCellRenderer<T> {
    // The list measures rows from this size unless it has a fixed cell size. At this size the card
    // painted below is 224 by 42 after the 8- and 3-pixel insets.
    init { preferredSize = Dimension(240, 48) }
    private var title = ""
    private var count: String? = null
    private var icon: VectorIcon? = null
    private var selected = false
    private var hover = false

    override fun getListCellRendererComponent(
        list: JList<out T>, value: T, index: Int,
        isSelected: Boolean, cellHasFocus: Boolean,
    ): Component {
        title = titleOf(value); count = countOf(value); icon = iconOf(value)
        selected = isSelected
        // Hover comes from comparing this row's index with list.hoverIndex(), because a renderer
        // is only painted and never receives mouse events.
        hover = index == list.hoverIndex()
        return this
    }

    override fun paintComponent(g: Graphics) {
        val g2 = Theme.aa(g.create())
        val x = 8; val y = 3; val w = width - 16; val h = height - 6
        g2.color = when {
            selected -> Theme.cardSelected
            hover -> Theme.cardHover
            else -> Theme.card
        }
        g2.fillRoundRect(x, y, w, h, 12, 12)
        if (selected) {
            g2.color = Theme.cyan
            g2.fillRoundRect(x + 4, y + 8, 4, h - 16, 4, 4)
        }
        g2.font = Theme.font(12f, bold = true)
        val fm = g2.fontMetrics
        val c = count
        // Capsule width is the count text's width plus 8 pixels of padding on each side, measured
        // in the 12pt bold font set just above. It is 0 when there is no count, so the title can
        // use that space.
        val cw = c?.let { fm.stringWidth(it) + 16 } ?: 0
        if (c != null) {
            g2.color = Color(255, 255, 255, if (selected) 40 else 24)
            // The 24-pixel capsule is centred vertically and ends 10 pixels inside the card's
            // right edge. With h = 42, its top sits 9 pixels below the card top.
            g2.fillRoundRect(x + w - cw - 10, y + (h - 24) / 2, cw, 24, 10, 10)
            g2.color = if (selected) Theme.text else Theme.muted
            g2.drawString(c, x + w - cw - 10 + 8, y + (h - 24) / 2 + 17)
        }
        g2.font = Theme.font(15f, bold = selected); g2.color = Theme.text
        var tx = x + 18
        val ic = icon
        if (ic != null) {
            ic.paintIcon(this, g2, tx, y + (h - 16) / 2)
            tx += 24
        }
        // Title room stops 10 pixels before the capsule. For example, width 240, no icon and cw 30
        // give 8 + 224 - 30 - 20 - 26 = 156. The selected title is bold, so ellipsize must measure
        // after the font is set above.
        val tw = x + w - cw - 20 - tx
        // Placing the baseline at mid-card plus half the ascent, less 2, roughly centres the text
        // vertically.
        g2.drawString(Theme.ellipsize(g2, title, tw), tx, y + h / 2 + g2.fontMetrics.ascent / 2 - 2)
        g2.dispose()
    }
}
