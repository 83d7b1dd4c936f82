/*
 * Paints one row of a list of archive items as a rounded card with a start–end time range and a
 * clipped title. Swing reuses this single component as a stamp for every row.
 * getListCellRendererComponent stores the row's item, selection and hover state, then returns
 * itself. The list then paints it, so paintComponent always reads the state of the row being
 * painted.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.core.ArchiveItem
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

/** Řádek archivu: čas začátku–konce a název pořadu. */
class ArchiveRenderer : JComponent(), ListCellRenderer<ArchiveItem> {
    /**
     * Overwritten for each row just before painting; this state describes only the current row.
     */
    private var item: ArchiveItem? = null
    private var selected = false
    private var hover = false
    private val time = SimpleDateFormat("HH:mm")

    init { preferredSize = Dimension(520, 50) }

    override fun getListCellRendererComponent(
        list: JList<out ArchiveItem>, value: ArchiveItem, index: Int, isSelected: Boolean, cellHasFocus: Boolean
    ): Component {
        item = value; selected = isSelected
        // Hover is set when this row's index equals the list's hoverIndex().
        hover = index == list.hoverIndex()
        return this
    }

    override fun paintComponent(g: Graphics) {
        // Without an item, nothing is painted.
        val show = item ?: return
        val g2 = Theme.aa(g.create())
        // At the preferred 520×50 size, the card is 512×44 at (4,3), and the text baseline cy is 3
        // + 22 + 5 = 30.
        val m = 4; val w = width - 2 * m; val h = height - 6; val y = 3
        g2.color = when { selected -> Theme.violet; hover -> Theme.cardHover; else -> Theme.card }
        g2.fillRoundRect(m, y, w, h, 12, 12)
        val cy = y + h / 2 + 5
        g2.font = Theme.font(14f, true)
        g2.color = if (selected) Theme.text else Theme.cyan
        // Date takes epoch milliseconds, so start and stop are formatted as HH:mm in the default
        // time zone.
        g2.drawString("${time.format(Date(show.start))}–${time.format(Date(show.stop))}", m + 14, cy)
        g2.font = Theme.font(15f)
        g2.color = Theme.text
        // The title starts at x 124 and is clipped to w − 140, which is 372 px at the preferred
        // width.
        g2.drawString(Theme.ellipsize(g2, show.title, w - 140), m + 120, cy)
        g2.dispose()
    }
}
