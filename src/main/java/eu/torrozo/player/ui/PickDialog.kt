/*
 * Shows a modal dialog that lists the given strings as tiles in a scrolling card, preselects one
 * and reports the chosen index through onPick. A click on a cell and Enter on the selected row
 * both go through pick, which closes the dialog before calling back. Closing the dialog any other
 * way never calls onPick.
 */
package eu.torrozo.player.ui

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * Modal list picker: click or Enter selects, Escape cancels.
 */
class PickDialog(
    owner: Window,
    title: String,
    items: List<String>,
    selected: Int,
    private val onPick: (Int) -> Unit,
) : JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL) {

    init {
        val model = DefaultListModel<String>().apply { items.forEach { addElement(it) } }
        val list = tileList(JList(model)).apply {
            cellRenderer = TileRenderer({ it })
            fixedCellHeight = 52
            // Clamps the index: -1 or lower means no selection, and a value past the end selects
            // the last item, e.g. 7 with three items selects 2; with no items the range is -1..-1.
            selectedIndex = selected.coerceIn(-1, items.size - 1)
        }
        list.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                val i = list.locationToIndex(e.point)
                // locationToIndex returns the nearest cell even for clicks in the empty area below
                // the last row, so the bounds check makes those clicks do nothing.
                if (i >= 0 && list.getCellBounds(i, i)?.contains(e.point) == true) pick(i)
            }
        })
        list.addKeyListener(object : java.awt.event.KeyAdapter() {
            override fun keyPressed(e: java.awt.event.KeyEvent) {
                if (e.keyCode == java.awt.event.KeyEvent.VK_ENTER && list.selectedIndex >= 0) pick(list.selectedIndex)
            }
        })

        val body = GradientPanel().apply {
            layout = BorderLayout(0, 12)
            border = BorderFactory.createEmptyBorder(18, 18, 18, 18)
            add(Theme.label(title, 20f, true), BorderLayout.NORTH)
            // the scrolling list sits in a rounded card
            val card = RoundPanel(Theme.panel).apply { layout = BorderLayout() }
            card.add(JScrollPane(list).apply { Theme.styleScroll(this) }, BorderLayout.CENTER)
            add(card, BorderLayout.CENTER)
        }
        contentPane = body

        // cancel via keyboard too
        closeWithEscape()

        // Allows 52 px per row, matching fixedCellHeight, plus 130, clamped to 220..620. One item
        // gives 182, which is raised to 220, three give 286, and ten give 650, which is cut to 620
        // and leaves the list scrolling.
        size = Dimension(480, (130 + items.size * 52).coerceIn(220, 620))
        setLocationRelativeTo(owner)
        // focus the list so arrow keys work immediately
        SwingUtilities.invokeLater { list.requestFocusInWindow() }
    }

    /**
     * The dialog is disposed before onPick runs.
     */
    private fun pick(i: Int) { dispose(); onPick(i) }
}
