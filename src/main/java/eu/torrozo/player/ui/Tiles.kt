/*
 * Shared helpers for tile-style lists. tileList gives a JList a single-selection style and records
 * the row under the mouse in a client property, which renderers read back through hoverIndex.
 * setPlayingKey stores the playing item's key on the list and repaints it. groupRenderer builds a
 * TileRenderer that supplies each group's name, count and icon from AppModel.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.ALL
import eu.torrozo.player.AppModel

import eu.torrozo.player.FAVORITES
import eu.torrozo.player.RECENT
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JList
import javax.swing.ListSelectionModel

/**
 * Holds an Int row index, where -1 means no row is hovered. Because it is private, other files
 * read it only through hoverIndex.
 */
private const val HOVER = "arxon.hover"
internal const val PLAYING = "arxon.playing"
const val FAV_NUMBERING = "arxon.favNumbering"

/**
 * Returns -1 when the property is absent or is not an Int, so a list that never went through
 * tileList reports no hover.
 */
internal fun JList<*>.hoverIndex(): Int = getClientProperty(HOVER) as? Int ?: -1

/** Lista alapstílusa és az egér alatti sor követése a HOVER kliens-property-ben. */
fun <T> tileList(list: JList<T>): JList<T> {
    list.background = Theme.panel
    list.selectionMode = ListSelectionModel.SINGLE_SELECTION
    list.border = BorderFactory.createEmptyBorder(6, 0, 6, 0)
    list.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    list.putClientProperty(HOVER, -1)
    val hover = object : MouseAdapter() {
        override fun mouseMoved(e: MouseEvent) {
            // locationToIndex returns the nearest cell even for a point in the empty space below
            // the last row. The bounds check stops that space from counting as a hover: with 3
            // rows, a point under row 2 gives index 2, the bounds miss, and h becomes -1.
            val index = list.locationToIndex(e.point)
            val bounds = if (index >= 0) list.getCellBounds(index, index) else null
            val h = if (bounds != null && bounds.contains(e.point)) index else -1
            // Repaints only when the hovered row actually changes, not on every pixel of movement.
            if (h != list.getClientProperty(HOVER)) {
                list.putClientProperty(HOVER, h)
                list.repaint()
            }
        }

        override fun mouseExited(e: MouseEvent) {
            list.putClientProperty(HOVER, -1)
            list.repaint()
        }
    }
    // One adapter is registered twice: mouseExited arrives through the MouseListener and
    // mouseMoved through the MouseMotionListener.
    list.addMouseListener(hover)
    list.addMouseMotionListener(hover)
    return list
}

/** A lejátszott elem kulcsának beállítása, majd újrarajzolás. */
fun JList<*>.setPlayingKey(key: String?) {
    putClientProperty(PLAYING, key)
    repaint()
}

fun groupRenderer(model: AppModel): TileRenderer<String> {
    // The icons are created once per renderer and shared by every row it paints.
    val star = Icons.star(16, true).apply { color = Theme.gold }
    val clock = Icons.clock(16).apply { color = Theme.cyan }
    val list = Icons.list(16).apply { color = Theme.muted }
    val lock = Icons.lock(16).apply { color = Theme.gold }
    return TileRenderer(
        { model.groupName(it) },
        { if (model.isGroupLocked(it)) null else model.countOf(it).toString() },
        {
            when (it) {
                FAVORITES -> star
                RECENT -> clock
                ALL -> list
                else -> if (model.isGroupLocked(it)) lock else null
            }
        }
    )
}
