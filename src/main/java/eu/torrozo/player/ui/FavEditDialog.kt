/*
 * A modal Swing editor for the favorites list. It works on an ordered working copy of channel
 * keys, and beside that copy it shows the catalog, filtered to channels that are not favorites
 * yet. Each change to the key list fires a list-data listener that refreshes the count label. The
 * add and remove paths also call fillAll, so the catalog column drops or gains those channels.
 * Every reordering path (shortcuts, side buttons, the position prompt and drag-and-drop) goes
 * through placeBlock. Only the save button passes keys() to setFavorites; cancel just disposes.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.ALL
import eu.torrozo.player.AppModel
import eu.torrozo.player.core.Channel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.DropMode
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.TransferHandler
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Dedicated, modal favorites editor — two columns: the current favorites
 * (reorderable) on the left, the whole channel catalog on the right.
 *
 *  - remove from favorites  → DEL to the left, or the remove button
 *  - move one position      → Ctrl+↑ / Ctrl+↓ (or the side arrows)
 *  - move to top/end        → Ctrl+Home / Ctrl+End
 *  - move to position N     → the to-position button
 *  - reorder by drag & drop inside the favorites column
 *  - add                    → select catalog channels, then Enter,
 *    double-click or the add button
 *
 * Works on a local working copy; nothing reaches [AppModel] until the
 * save button is pressed.
 */
class FavEditDialog(owner: Window?, private val model: AppModel) :
    JDialog(owner, model.t.favEditTitle, Dialog.ModalityType.APPLICATION_MODAL) {

    private val t = model.t
    /**
     * Maps each channel key to its Channel and is used only by the favorites renderer to flag
     * stored keys that the catalog no longer contains. When model.data is null the map is empty,
     * so every favorite shows the missing marker; with duplicate keys, associateBy keeps the last
     * one.
     */
    private val byKey: Map<String, Channel> = (model.data?.channels ?: emptyList()).associateBy { it.key }

    /**
     * Holds plain keys, not Channel objects, so favorites whose channel is absent from the catalog
     * are kept through editing and saving.
     */
    private val favModel = DefaultListModel<String>()
    private val favList = JList(favModel)
    private val allModel = DefaultListModel<Channel>()
    private val allList = JList(allModel)
    private val search = HintField(t.search)
    private val count = Theme.label(" ", 13f, color = Theme.muted)

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        // The copy is seeded before the data listener is added, so seeding fires no count update;
        // the changed() call near the end of init covers that.
        for (k in model.favorites) favModel.addElement(k)

        // --- left: favorites, ordered, reorderable --------------------
        favList.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        favList.cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
            ): Component {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                // The shown position is 1-based (row 0 reads "1."), and the key is escaped because
                // the cell text is rendered as HTML.
                val key = value as String
                val known = byKey.containsKey(key)
                text = "<html><b>${index + 1}.</b>&nbsp;&nbsp;${esc(key)}" +
                    (if (known) "" else " <font color='#9aa3b8'>(${t.favEditMissing})</font>") + "</html>"
                // Runs after super, which has already set colors from the list's defaults, so the
                // theme colors win.
                style(this, isSelected)
                return this
            }
        }
        favList.fixedCellHeight = 34
        favList.background = Theme.card
        favList.dragEnabled = true
        favList.dropMode = DropMode.INSERT
        favList.transferHandler = ReorderHandler()
        bind(favList, "ctrl UP") { moveBy(-1) }
        bind(favList, "ctrl DOWN") { moveBy(+1) }
        bind(favList, "ctrl HOME") { moveTo(0) }
        // Int.MAX_VALUE is clamped by placeBlock's coerceIn to the list size after removal, so the
        // block lands at the end.
        bind(favList, "ctrl END") { moveTo(Int.MAX_VALUE) }
        bind(favList, "DELETE") { removeSelected() }
        // Keeps the count label in step with every add, remove and reorder, because each one goes
        // through favModel.
        favModel.addListDataListener(object : ListDataListener {
            override fun intervalAdded(e: ListDataEvent) = changed()
            override fun intervalRemoved(e: ListDataEvent) = changed()
            override fun contentsChanged(e: ListDataEvent) = changed()
        })

        // --- right: the whole catalog, searchable ----------------------
        allList.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        allList.cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
            ): Component {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                val ch = value as Channel
                text = "<html>${ch.number}&nbsp;&nbsp;${esc(ch.name)}" +
                    "&nbsp;&nbsp;<font color='#9aa3b8'>${esc(ch.group)}</font></html>"
                style(this, isSelected)
                return this
            }
        }
        allList.fixedCellHeight = 34
        allList.background = Theme.card
        // Only a double click adds; a single click leaves normal selection alone.
        allList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) addSelected() }
        })
        bind(allList, "ENTER") { addSelected() }
        // Every edit of the search text rebuilds the catalog list, which also clears its
        // selection.
        search.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = fillAll()
            override fun removeUpdate(e: DocumentEvent) = fillAll()
            override fun changedUpdate(e: DocumentEvent) = fillAll()
        })
        // Must run after favModel is seeded so that existing favorites are left out of the
        // catalog.
        fillAll()

        // --- layout -----------------------------------------------------
        val left = JPanel(BorderLayout(10, 8)).apply {
            isOpaque = false
            add(Theme.label(t.favorites.uppercase(), 13f, bold = true, color = Theme.cyan).let { lbl ->
                JPanel(BorderLayout()).apply { isOpaque = false; add(lbl, BorderLayout.WEST); add(count, BorderLayout.EAST) }
            }, BorderLayout.NORTH)
            add(scrollPane(favList), BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(
                    JPanel(GridLayout(0, 1, 0, 8)).apply {
                        isOpaque = false
                        add(navButton(t.favEditUp) { moveBy(-1) })
                        add(navButton(t.favEditDown) { moveBy(+1) })
                        add(navButton(t.favEditTop) { moveTo(0) })
                        add(navButton(t.favEditBottom) { moveTo(Int.MAX_VALUE) })
                        add(navButton(t.favEditToPos) { moveToAsk() })
                        add(navButton(t.favEditRemove) { removeSelected() })
                    },
                    BorderLayout.NORTH,
                )
            }, BorderLayout.EAST)
        }
        val right = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(
                JPanel(BorderLayout(0, 6)).apply {
                    isOpaque = false
                    add(Theme.label(t.favEditAllChannels.uppercase(), 13f, bold = true, color = Theme.cyan), BorderLayout.NORTH)
                    add(search, BorderLayout.CENTER)
                },
                BorderLayout.NORTH,
            )
            add(scrollPane(allList), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }.also {
                it.add(ArxButton(t.favEditAdd, primary = true).also { b -> b.onClick { addSelected() } })
            }, BorderLayout.SOUTH)
        }
        val content = GradientPanel().apply {
            layout = BorderLayout(0, 12)
            border = BorderFactory.createEmptyBorder(18, 22, 16, 22)
            // Vertical box + wrapping hint label, so the header reflows.
            add(
                JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(Theme.label(t.favEditTitle, 20f, bold = true))
                    add(Box.createVerticalStrut(4))
                    // The fixed-width div makes the HTML label wrap instead of widening the
                    // dialog.
                    add(Theme.label("<html><div style='width:700px'>${t.favEditHint}</div></html>",
                        13f, color = Theme.muted))
                    // BoxLayout aligns children by alignmentX, so each one is set to left
                    // alignment to stop labels of different widths from shifting.
                    for (child in components) (child as JComponent).alignmentX = Component.LEFT_ALIGNMENT
                },
                BorderLayout.NORTH,
            )
            add(JPanel(GridLayout(1, 2, 22, 0)).apply {
                isOpaque = false
                add(left)
                add(right)
            }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
                isOpaque = false
                add(ArxButton(t.favCancel).also { b -> b.onClick { dispose() } })
                // Saving is the only path that writes the working copy back to the model.
                add(ArxButton(t.favEditSave, primary = true).also { b ->
                    b.onClick { model.setFavorites(keys()); dispose() }
                })
            }, BorderLayout.SOUTH)
        }
        contentPane = content
        closeWithEscape()
        changed()
        size = Dimension(1040, 700)
        setLocationRelativeTo(owner)
    }

    /**
     * Escapes just & and <, which keeps names from being read as markup inside the HTML cell text.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")

    private fun style(c: DefaultListCellRenderer, selected: Boolean) {
        c.font = Theme.font(14f)
        c.background = if (selected) Theme.violet else Theme.card
        c.foreground = Theme.text
        c.border = BorderFactory.createEmptyBorder(4, 12, 4, 12)
        c.isOpaque = true
    }

    /**
     * WHEN_FOCUSED means a shortcut fires only while its list has focus. The keystroke string
     * serves as both the input-map and the action-map key.
     */
    private fun bind(c: JComponent, key: String, action: () -> Unit) {
        c.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), key)
        c.actionMap.put(key, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) = action()
        })
    }

    /**
     * Takes a snapshot of the working copy in display order; save and fillAll both read it.
     */
    private fun keys(): List<String> = (0 until favModel.size()).map { favModel.getElementAt(it) }

    private fun changed() { count.text = t.favEditCount(favModel.size()) }

    /**
     * Matching uses AppModel.fold on both the trimmed query and the channel name, and checks the
     * name only, not number or group. An empty query lists every non-favorite channel.
     */
    private fun fillAll() {
        val have = keys().toHashSet()
        val q = AppModel.fold(search.text.orEmpty().trim())
        val list = model.channelsOf(ALL).filter {
            it.key !in have && (q.isEmpty() || AppModel.fold(it.name).contains(q))
        }
        allModel.clear()
        list.forEach { allModel.addElement(it) }
    }

    /**
     * New keys are appended in the catalog's display order and then selected as a block. For
     * example, with 5 favorites and 2 picked, first is 5 and rows 5..6 get selected; fillAll then
     * removes them from the catalog.
     */
    private fun addSelected() {
        val picked = allList.selectedValuesList
        if (picked.isEmpty()) return
        val first = favModel.size()
        for (ch in picked) favModel.addElement(ch.key)
        favList.setSelectionInterval(first, favModel.size() - 1)
        favList.ensureIndexIsVisible(favModel.size() - 1)
        fillAll()
    }

    private fun removeSelected() {
        val idx = favList.selectedIndices
        if (idx.isEmpty()) return
        // Removing in descending order keeps lower indices valid; for rows [1,3] in a list of 5,
        // row 3 goes first and then row 1.
        for (i in idx.sortedDescending()) favModel.remove(i)
        // selectedIndices is ascending, so idx.first() is the topmost removed row. In that example
        // the selection becomes min(1, 2) = 1, the row that moved up into the gap.
        if (favModel.size() > 0) favList.selectedIndex = minOf(idx.first(), favModel.size() - 1)
        fillAll()
    }

    /** Remove the selection and reinsert it as one block at [target]. */
    private fun placeBlock(target: Int) {
        // target counts positions in the list after the selection is removed. For A B C D E with
        // B,D selected and target 0, the rest is A C E and the result is B D A C E, so a scattered
        // selection becomes contiguous.
        val idx = favList.selectedIndices
        if (idx.isEmpty()) return
        val block = idx.map { favModel.getElementAt(it) }
        for (i in idx.sortedDescending()) favModel.remove(i)
        // Clamping turns out-of-range moves into no-ops at the edges; Ctrl+Up on row 0 gives
        // target -1, which becomes 0.
        val at = target.coerceIn(0, favModel.size())
        block.forEachIndexed { n, k -> favModel.add(at + n, k) }
        favList.setSelectionInterval(at, at + block.size - 1)
        // Both ends are scrolled into view so a block taller than the viewport still shows its
        // last row.
        favList.ensureIndexIsVisible(at)
        favList.ensureIndexIsVisible(at + block.size - 1)
    }

    private fun moveBy(delta: Int) {
        val idx = favList.selectedIndices
        if (idx.isEmpty()) return
        // Because placeBlock works in post-removal positions, first+delta moves the block one step
        // past its neighbor. Moving C,D (2,3) down in A B C D E leaves A B E, inserts at 3 and
        // gives A B E C D.
        placeBlock(idx.first() + delta)
    }

    private fun moveTo(pos: Int) = placeBlock(pos)

    private fun moveToAsk() {
        if (favList.selectedIndices.isEmpty()) return
        // The dialog returns null on cancel, which ends the method with nothing changed.
        val res = JOptionPane.showInputDialog(
            this, t.favEditToPosAsk(favModel.size()), t.favEditToPos, JOptionPane.QUESTION_MESSAGE,
        ) ?: return
        // The user enters a 1-based position. Text that is not a number is ignored, and numbers
        // out of range are clamped by placeBlock; for example, "1" moves the block to the top.
        res.trim().toIntOrNull()?.let { placeBlock(it - 1) }
    }

    private fun navButton(text: String, action: () -> Unit): ArxButton =
        ArxButton(text).also { b -> b.onClick { action() } }

    /**
     * The viewport gets the card background so the empty area below short lists matches the list.
     */
    private fun scrollPane(c: JComponent): JScrollPane =
        JScrollPane(c).also {
            Theme.styleScroll(it)
            it.viewport.background = Theme.card
        }

    /** Drag inside the favorites column = reorder. */
    private inner class ReorderHandler : TransferHandler() {
        /**
         * Row indices captured when the drag starts; non-null only while a drag from the favorites
         * list is in progress.
         */
        private var moving: IntArray? = null
        override fun getSourceActions(c: JComponent) = MOVE
        override fun createTransferable(c: JComponent): Transferable {
            moving = favList.selectedIndices
            // The string is only a token; importData uses the stored indices, never the
            // transferred data.
            return StringSelection("arxon-fav")
        }
        override fun canImport(s: TransferSupport): Boolean =
            s.isDrop && moving != null && s.isDataFlavorSupported(DataFlavor.stringFlavor)
        override fun importData(s: TransferSupport): Boolean {
            val idx = moving ?: return false
            // The drop index counts rows before removal and is shifted to post-removal terms. For
            // A B C D E, dragging B (row 1) to drop index 4 subtracts 1, giving 3; that inserts
            // into A C D E as A C D B E.
            var drop = (s.dropLocation as JList.DropLocation).index
            drop -= idx.count { it < drop }   // removing the block shifts the drop point
            placeBlock(drop)
            return true
        }
        /**
         * Clears the captured indices after the drag ends, whether or not it was dropped, so a
         * later outside drop cannot reuse them.
         */
        override fun exportDone(source: JComponent?, data: Transferable?, action: Int) { moving = null }
    }
}
