/*
 * Paints each row of an episode list, using one component instance for every row. The list first
 * calls getListCellRendererComponent, which stores the episode, selection and hover state in
 * fields and returns this component. The list then paints it through paintComponent, which reads
 * only those fields. Each row shows a rounded card, a number chip, a title clipped to fit, an
 * optional duration at the right edge, and a progress bar from the supplied progressOf function.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.core.Episode
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Episode row: number chip + title + duration + a thin progress bar.
 */
class EpisodeRenderer(private val progressOf: (Episode) -> Float)
    : JComponent(), ListCellRenderer<Episode> {

    /**
     * Overwritten on every configure call, so paintComponent always draws whichever episode was
     * configured most recently.
     */
    private var ep: Episode? = null
    private var selected = false
    private var hover = false

    init {
        preferredSize = Dimension(400, 56)
    }

    override fun getListCellRendererComponent(
        list: JList<out Episode>, value: Episode, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
    ): Component {
        ep = value
        selected = isSelected
        // Hover is found by comparing this row's index with the list's hoverIndex(), not from any
        // mouse state held here.
        hover = index == list.hoverIndex()
        return this
    }

    override fun paintComponent(g: Graphics) {
        // Before any episode has been assigned, nothing is drawn.
        val e = ep ?: return
        // Draws on a copy of the graphics, so font and colour changes do not reach the list's own
        // context; the copy is disposed at the end.
        val g2 = Theme.aa(g.create())
        val pad = 4
        val x = pad; val y = pad - 1
        // At the preferred 400x56 size this gives a 392x50 card.
        val w = width - pad * 2; val h = height - pad - 2
        g2.color = when { selected -> Theme.violet; hover -> Theme.cardHover; else -> Theme.card }
        g2.fillRoundRect(x, y, w, h, 12, 12)

        // Number chip
        val chipW = 46; val chipH = 32
        g2.color = Color(255, 255, 255, if (selected) 50 else 26)
        g2.fillRoundRect(x + 8, y + (h - chipH) / 2, chipW, chipH, 9, 9)
        g2.font = Theme.font(14f, true)
        g2.color = Theme.text
        val num = "${e.number}"
        val numW = g2.fontMetrics.stringWidth(num)
        // The chip is centred vertically in the card, and its text baseline sits 21px below the
        // chip's top.
        g2.drawString(num, x + 8 + (chipW - numW) / 2, y + (h - chipH) / 2 + 21)

        // Title
        val titleX = x + 8 + chipW + 12
        g2.font = Theme.font(15f)
        val title = e.title.ifBlank { "Epizóda ${e.number}" }
        // Keeps 84px free at the right for the duration. At w=392, titleX=70, so the title gets
        // 392-66-84=242px.
        val maxTitleW = w - (titleX - x) - 84
        g2.drawString(Theme.ellipsize(g2, title, maxTitleW), titleX, y + h / 2 + 5)

        // Duration
        e.duration?.let { dur ->
            g2.font = Theme.font(12f)
            g2.color = if (selected) Theme.text else Theme.muted
            val dw = g2.fontMetrics.stringWidth(dur)
            g2.drawString(dur, x + w - dw - 14, y + h / 2 + 5)
        }

        // Progress bar (thin, at the bottom edge)
        val p = progressOf(e)
        // With zero progress, the bar and its track are left out.
        if (p > 0f) {
            val by = y + h - 7; val bw = w - 80
            g2.color = Color(255, 255, 255, 30)
            g2.fillRoundRect(titleX, by, bw, 3, 3, 3)
            g2.color = if (selected) Theme.text else Theme.cyan
            // The filled part scales with p; for example, bw=312 and p=0.5 give a 156px bar.
            g2.fillRoundRect(titleX, by, (bw * p).toInt(), 3, 3, 3)
        }
        g2.dispose()
    }
}
