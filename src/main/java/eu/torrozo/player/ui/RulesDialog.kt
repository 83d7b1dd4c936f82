/*
 * Shows two linked tables: groups on the left and the channels of the selected group on the right,
 * each with hide and lock checkboxes. Both table models read their checkbox states from
 * model.rules on every paint and write edits back through AppModel setters, then repaint only the
 * edited row. Selecting a group rebuilds groupChannels and refreshes the channel table, and
 * selecting row 0 on open fills it at the start. The show-all button refreshes both tables after
 * its bulk change, and lockHint tells the user when locks are set without a parental PIN.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.Channel
import eu.torrozo.player.core.ParentalPin
import eu.torrozo.player.core.Strings

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Window

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

/**
 * Group and channel manager: hide and lock whole groups or single channels.
 * A one-line hint points at the parental PIN when locking is used without one.
 */
class RulesDialog(owner: Window?, private val model: AppModel) :
    JDialog(owner, model.t.manageChannels, Dialog.ModalityType.APPLICATION_MODAL) {

    private val t: Strings = model.t

    /**
     * With no loaded data both lists are empty, so the tables show no rows and no group is
     * selected.
     */
    private val allGroups: List<String> = model.data?.groups ?: emptyList()
    private val allChannels: List<Channel> = model.data?.channels ?: emptyList()
    /**
     * Counts channels per group name, e.g. three channels in group "News" give counts["News"] = 3;
     * a group with no channels shows 0 through the fallback in getValueAt.
     */
    private val counts: Map<String, Int> = allChannels.groupingBy { it.group }.eachCount()

    /** Channels of the selected group; empty when no group is selected. */
    private var groupChannels: List<Channel> = emptyList()

    /**
     * Holds a single space when idle, so the label keeps one line of height and the layout does
     * not jump when a hint appears.
     */
    private val lockHint: JLabel = Theme.label(" ", 12f, color = Theme.gold)

    private val groupModel = object : AbstractTableModel() {
        override fun getRowCount() = allGroups.size
        override fun getColumnCount() = 4
        // Column order is name, count, hide, lock, and c indexes straight into this list.
        override fun getColumnName(c: Int) = listOf(t.colGroup, t.colCount, t.colHide, t.colLock)[c]
        // Boxed Integer and Boolean classes let JTable pick its number and checkbox renderers and
        // editors for those columns.
        override fun getColumnClass(c: Int): Class<*> = when (c) {
            1 -> Int::class.javaObjectType
            2, 3 -> Boolean::class.javaObjectType
            else -> String::class.java
        }
        override fun isCellEditable(r: Int, c: Int) = c >= 2
        override fun getValueAt(r: Int, c: Int): Any {
            val g = allGroups[r]
            return when (c) {
                0 -> g
                1 -> counts[g] ?: 0
                2 -> g in model.rules.hiddenGroups
                else -> g in model.rules.lockedGroups
            }
        }

        override fun setValueAt(v: Any?, r: Int, c: Int) {
            // Anything other than Boolean true, including null, counts as off.
            val on = v == true
            // Column 2 maps to hiding; the other editable column, 3, maps to locking and also
            // updates the PIN hint.
            if (c == 2) model.setGroupHidden(allGroups[r], on) else {
                model.setGroupLocked(allGroups[r], on); lockWarn(on)
            }
            // Repaints only this row, so the checkbox shows the state read back from model.rules.
            fireTableRowsUpdated(r, r)
        }
    }

    private val channelModel = object : AbstractTableModel() {
        override fun getRowCount() = groupChannels.size
        override fun getColumnCount() = 3
        override fun getColumnName(c: Int) = listOf(t.colChannel, t.colHide, t.colLock)[c]
        override fun getColumnClass(c: Int): Class<*> = if (c >= 1) Boolean::class.javaObjectType else String::class.java
        override fun isCellEditable(r: Int, c: Int) = c >= 1
        override fun getValueAt(r: Int, c: Int): Any {
            val ch = groupChannels[r]
            return when (c) {
                // Two spaces separate number and name, e.g. number 5 and name "Sport" give "5
                // Sport".
                0 -> "${ch.number}  ${ch.name}"
                // State is looked up by ch.key, so it follows the channel rather than its row
                // position.
                1 -> ch.key in model.rules.hiddenChannels
                else -> ch.key in model.rules.lockedChannels
            }
        }

        override fun setValueAt(v: Any?, r: Int, c: Int) {
            val on = v == true
            // Row r indexes the filtered groupChannels, not allChannels.
            val ch = groupChannels[r]
            if (c == 1) model.setChannelHidden(ch, on) else {
                model.setChannelLocked(ch, on); lockWarn(on)
            }
            fireTableRowsUpdated(r, r)
        }
    }

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE

        val groups = table(groupModel).apply {
            columnModel.getColumn(0).preferredWidth = 260
            // Count, hide and lock columns are capped at 90 pixels, so the group name column takes
            // the spare width.
            listOf(1, 2, 3).forEach { columnModel.getColumn(it).apply { preferredWidth = 70; maxWidth = 90 } }
        }
        val channels = table(channelModel).apply {
            columnModel.getColumn(0).preferredWidth = 300
            listOf(1, 2).forEach { columnModel.getColumn(it).apply { preferredWidth = 70; maxWidth = 90 } }
        }

        groups.selectionModel.addListSelectionListener { e ->
            if (e.valueIsAdjusting) return@addListSelectionListener
            // getOrNull turns a selectedRow of -1 (nothing selected) into null, which empties the
            // channel table.
            val g = allGroups.getOrNull(groups.selectedRow)
            groupChannels = if (g == null) emptyList() else allChannels.filter { it.group == g }
            channelModel.fireTableDataChanged()
        }
        // The listener is attached first, so this selection fills the channel table when the
        // dialog opens.
        if (allGroups.isNotEmpty()) groups.setRowSelectionInterval(0, 0)

        val showAll = ArxButton(t.showAllHidden)
        showAll.onClick {
            // The bulk change is not tied to one row, so both tables are refreshed in full.
            model.showAllHidden()
            groupModel.fireTableDataChanged()
            channelModel.fireTableDataChanged()
        }
        val close = ArxButton(t.close, primary = true)
        close.onClick { dispose() }

        val root = GradientPanel().apply {
            layout = BorderLayout(0, 12)
            border = BorderFactory.createEmptyBorder(18, 22, 16, 22)
        }
        root.add(JPanel(BorderLayout(0, 6)).apply {
            isOpaque = false
            add(Theme.label(t.manageChannels, 20f, bold = true), BorderLayout.NORTH)
            // The fixed HTML width makes the hint text wrap instead of widening the dialog.
            add(Theme.label("<html><div style='width:820px'>${t.manageHint}</div></html>", 13f, color = Theme.muted), BorderLayout.CENTER)
        }, BorderLayout.NORTH)
        // GridLayout splits the space into equal halves for the group and channel tables, with a
        // 14 pixel gap.
        root.add(JPanel(GridLayout(1, 2, 14, 0)).apply {
            isOpaque = false
            add(scroll(groups))
            add(scroll(channels))
        }, BorderLayout.CENTER)
        root.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(lockHint, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
                isOpaque = false
                add(showAll)
                add(close)
            }, BorderLayout.EAST)
        }, BorderLayout.SOUTH)
        contentPane = root

        // Explain locking immediately when there is a policy but no PIN to unlock it.
        if (!ParentalPin.isSet() && (model.rules.lockedGroups.isNotEmpty() || model.rules.lockedChannels.isNotEmpty())) {
            lockHint.text = t.rulesLockNeedsPin
        }

        rootPane.defaultButton = close
        closeWithEscape()
        size = Dimension(960, 640)
        setLocationRelativeTo(owner)
    }

    private fun lockWarn(locking: Boolean) {
        // The hint appears only when a lock is switched on while no PIN is set; any unlock clears
        // it to a blank space, even if other locks remain.
        lockHint.text = if (locking && !ParentalPin.isSet()) t.rulesLockNeedsPin else " "
    }

    private fun table(m: AbstractTableModel): JTable = JTable(m).apply {
        font = Theme.font(14f)
        rowHeight = 30
        background = Theme.card
        foreground = Theme.text
        gridColor = Theme.panel
        selectionBackground = Theme.violet
        selectionForeground = Theme.text
        // Single selection keeps selectedRow pointing at one group for the channel filter.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        fillsViewportHeight = true
        tableHeader.font = Theme.font(13f, bold = true)
        tableHeader.background = Theme.panel
        tableHeader.foreground = Theme.muted
        tableHeader.reorderingAllowed = false
        val r = DefaultTableCellRenderer().apply { border = BorderFactory.createEmptyBorder(0, 8, 0, 8) }
        // The padded renderer is used only for String columns; the count column keeps JTable's
        // number renderer.
        setDefaultRenderer(String::class.java, r)
        // Checkbox cells paint their own background.
        (getDefaultRenderer(Boolean::class.javaObjectType) as? JComponent)?.isOpaque = true
    }

    private fun scroll(c: JComponent) = JScrollPane(c).also {
        Theme.styleScroll(it)
        // Gives the empty viewport area below the rows the same card colour as the table.
        it.viewport.background = Theme.card
    }
}
