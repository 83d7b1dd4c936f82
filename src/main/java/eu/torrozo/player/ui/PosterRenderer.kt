/*
 * Renders each catalog item of a JList as a poster card. One instance serves every cell:
 * getListCellRendererComponent loads one item's state into the fields, and the list then paints
 * the component. Inside a rounded clip it draws the poster, or a gradient with the wrapped name
 * while no image is returned. It then adds a watch-progress strip and a rating badge. Outside the
 * clip it draws the selection or hover outline and the caption.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.core.CatalogItem
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

/** Poster card list cell renderer. */
class PosterRenderer(
    private val progressOf: (CatalogItem) -> Float = { 0f },
) : JComponent(), ListCellRenderer<CatalogItem> {
    // These fields are overwritten for every cell, so paintComponent must read only them and no
    // earlier values.
    private var item: CatalogItem? = null
    private var selected = false
    private var hover = false
    private var list: JList<*>? = null

    init {
        preferredSize = Dimension(POSTER_CELL_W, POSTER_CELL_H)
    }

    override fun getListCellRendererComponent(
        list: JList<out CatalogItem>, value: CatalogItem, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
    ): Component {
        item = value
        selected = isSelected
        // A cell counts as hovered when its index equals the list's hoverIndex().
        hover = index == list.hoverIndex()
        // Kept so the image callback below can repaint the owning list.
        this.list = list
        return this
    }

    override fun paintComponent(g: Graphics) {
        // Nothing is painted until an item has been assigned.
        val ci = item ?: return
        val g2 = Theme.aa(g.create())
        // Centers the poster: with width 200 and POSTER_W 160, x is 20.
        val x = (width - POSTER_W) / 2
        val y = 8
        val shape = RoundRectangle2D.Double(x.toDouble(), y.toDouble(), POSTER_W.toDouble(), POSTER_H.toDouble(), 14.0, 14.0)

        val img = Images.get(ci.poster, POSTER_W, POSTER_H) { this.list?.repaint() }
        // The clip is restored before the outline and caption are drawn, so those can extend past
        // the rounded poster shape.
        val old = g2.clip
        g2.clip(shape)
        if (img != null) {
            g2.drawImage(img, x, y, null)
        } else {
            g2.paint = GradientPaint(x.toFloat(), y.toFloat(), Theme.card, (x + POSTER_W).toFloat(), (y + POSTER_H).toFloat(), Theme.cardSelected)
            g2.fill(shape)
            g2.color = Theme.muted
            g2.font = Theme.font(15f, bold = true)
            drawWrapped(g2, ci.name, x + 12, y + 118 - 20, 136, 4)
        }
        val p = progressOf(ci)
        // Bar width is POSTER_W * p truncated to whole pixels; for example, p = 0.5 with POSTER_W
        // 160 fills 80 px.
        if (p > 0f) {
            g2.color = Color(0, 0, 0, 150)
            g2.fillRect(x, y + POSTER_H - 6, POSTER_W, 6)
            g2.color = Theme.cyan
            g2.fillRect(x, y + POSTER_H - 6, (POSTER_W * p).toInt(), 6)
        }
        // rating badge
        val ratingValue = ci.ratingValue
        if (ratingValue > 0) {
            // Whole ratings drop the fraction, and others keep one decimal with a comma: 8.0
            // becomes "★ 8" and 7.46 becomes "★ 7,5".
            val txt = "★ " + (if (ratingValue % 1.0 == 0.0) ratingValue.toInt().toString() else "%.1f".format(ratingValue)).replace('.', ',')
            g2.font = Theme.font(12f, bold = true)
            // The badge is the text width plus 12 and sits 6 px from the right edge, so the text
            // starts 6 px inside it.
            val tw = g2.fontMetrics.stringWidth(txt) + 12
            g2.color = Color(0, 0, 0, 170)
            g2.fillRoundRect(x + POSTER_W - tw - 6, y + 6, tw, 22, 10, 10)
            g2.color = Theme.gold
            g2.drawString(txt, x + POSTER_W - tw, y + 22)
        }
        g2.clip = old

        if (selected || hover) {
            // When a cell is both selected and hovered, the selected color wins.
            g2.color = if (selected) Theme.violet else Theme.cyan
            g2.stroke = BasicStroke(3f)
            g2.draw(shape)
        }

        g2.color = Theme.text
        g2.font = Theme.font(14f, bold = selected)
        drawWrapped(g2, ci.name, x, y + POSTER_H + 20, POSTER_W, 2)
        ci.year?.let {
            g2.color = Theme.muted
            g2.font = Theme.font(12f)
            g2.drawString(it, x, y + POSTER_H + 58)
        }
        // Only the copy from g.create() is disposed, so the list's own Graphics keeps its
        // settings.
        g2.dispose()
    }
}
