package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.Channel

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.text.SimpleDateFormat
import java.util.Date

import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

/** A single sidebar row: logo-less numbered badge, channel name, current programme + progress bar. */
class ChannelRenderer(private val model: AppModel) : JComponent(), ListCellRenderer<Channel> {

    private var channel: Channel? = null
    private var selected = false
    private var hover = false
    private var playing = false
    private var favNumber: Int? = null          // when set, the row shows this favourites slot instead of the IPTV number
    private val time = SimpleDateFormat("HH:mm")
    private val star: VectorIcon = Icons.star(14, filled = true).also { it.color = Theme.gold }

    init { preferredSize = Dimension(380, 58) }

    override fun getListCellRendererComponent(
        list: JList<out Channel>, value: Channel, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
    ): Component {
        // One component paints every row, so all per-row state is overwritten on each call.
        channel = value; selected = isSelected; hover = index == list.hoverIndex()
        playing = list.getClientProperty(PLAYING) == value.key
        // The slot is the 1-based list position, e.g. index 0 shows 1.
        favNumber = if (list.getClientProperty(FAV_NUMBERING) == true) index + 1 else null
        return this
    }

    override fun paintComponent(g: Graphics) {
        val c = channel ?: return
        val g2 = Theme.aa(g.create())
        // 8 px side and 3 px top/bottom insets; a 58 px row gives h = 52.
        val x = 8; val y = 3; val w = width - 16; val h = height - 6
        g2.color = when { selected -> Theme.cardSelected; hover -> Theme.cardHover; else -> Theme.card }
        g2.fillRoundRect(x, y, w, h, 12, 12)
        if (playing && !selected) {                          // the channel actually playing
            g2.color = Theme.cyan
            g2.stroke = BasicStroke(1.5f)
            // Drawn one pixel smaller so the outline stays inside the filled card.
            g2.drawRoundRect(x, y, w - 1, h - 1, 12, 12)
        }
        if (selected) { g2.color = Theme.violet; g2.fillRect(x + 6, y, w - 12, 2) }

        // With favourites numbering on, the left number is the list position (1..n),
        // not the IPTV channel number — same badge, just a different digit.
        val num = (favNumber ?: c.number).toString()
        g2.color = Color(255, 255, 255, if (selected) 50 else 26)
        // A 50×32 badge centred vertically; with h = 52 its top is at y + 10, and 21 below that is
        // the text baseline.
        g2.fillRoundRect(x + 8, y + (h - 32) / 2, 50, 32, 9, 9)
        g2.font = Theme.digits(14f)
        g2.color = Theme.text
        val nfm = g2.fontMetrics
        g2.drawString(num, x + 8 + (50 - nfm.stringWidth(num)) / 2, y + (h - 32) / 2 + 21)

        val tx = x + 70; val tw = w - 80
        val now = model.epg.now(c)
        // Name on top; the programme sits just beneath it. Text is centered in the row when there's no
        // programme.
        g2.font = Theme.mono(15f)
        g2.color = Theme.text
        val nameY = if (now != null) y + 22 else y + h / 2 + 6
        var nx = tx
        // The star takes 19 px, which is subtracted from the name's width.
        if (model.isFavorite(c)) { star.paintIcon(this, g2, nx, nameY - 13); nx += 19 }     // star mark before favourites
        g2.drawString(Theme.ellipsize(g2, c.name, tw - (nx - tx)), nx, nameY)
        if (now != null) {
            g2.font = Theme.font(12f)
            g2.color = if (selected) Theme.text else Theme.muted
            g2.drawString(Theme.ellipsize(g2, time.format(Date(now.start)) + "  " + now.title, tw), tx, y + 39)

            // At least 1 ms, so a zero-length or inverted programme cannot divide by zero.
            val total = (now.stop - now.start).coerceAtLeast(1)
            // Clamped to 0..1. For 10:00–11:00 at 10:15, done = 0.25, and with tw = 300 the bar is
            // 75 px.
            val done = ((System.currentTimeMillis() - now.start).toDouble() / total).coerceIn(0.0, 1.0)
            g2.color = Color(255, 255, 255, 30)
            g2.fillRoundRect(tx, y + h - 8, tw, 3, 3, 3)
            g2.color = if (selected) Theme.text else Theme.cyan
            g2.fillRoundRect(tx, y + h - 8, (tw * done).toInt(), 3, 3, 3)
        }
        // Disposes only the copy from g.create(), leaving the caller's Graphics state untouched.
        g2.dispose()
    }
}
