/*
 * Draws a channel-by-time programme grid and lets the keyboard, mouse and wheel move a selection
 * through it. The outer panel holds the grid card, an empty-state card, and two labels below for
 * the selected cell's action and a hint. The selection is a row index plus a moment (selTime), and
 * the view is a left-edge time (origin) plus a first row (topRow). moveBy, home and hit change
 * them, reveal scrolls to keep the selection visible, and updateAction plus repaint show the
 * result. Archive lists load lazily per channel and repaint the grid when they arrive.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.ArchiveItem
import eu.torrozo.player.core.Channel
import eu.torrozo.player.core.Programme

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.Point
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.Timer

import kotlin.math.max
import kotlin.math.min

/**
 * Cell x positions start after this column.
 */
private const val NAME_W = 180      // channel column
private const val ROW_H = 46
private const val HEAD_H = 34       // day label and time ruler
/**
 * Together with x(), one SLOT of time is drawn 160 px wide.
 */
private const val SLOT_W = 160      // pixels per SLOT

/**
 * TV guide: a row per channel, time across in SLOT steps around now. Cells come from the EPG and,
 * for channels with catch-up, from the provider's archive list; Enter or a double-click watches,
 * plays from the archive or sets a reminder, by the cell's [GuideKind].
 */
class GuideGrid(
    private val model: AppModel,
    private val onWatch: (Channel) -> Unit,
    private val onArchive: (Channel, ArchiveItem) -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Read through model each time, so a language change shows on the next refresh.
     */
    private val t get() = model.t
    private val time = SimpleDateFormat("HH:mm")

    private var rows: List<Channel> = emptyList()
    /**
     * Index into rows. It can be 0 while rows is empty, so readers go through getOrNull or check
     * for emptiness.
     */
    private var selRow = 0
    /** A moment inside the selected cell; moving up or down keeps it, so the column stays. */
    private var selTime = System.currentTimeMillis()
    /**
     * The view starts one SLOT before the slot holding now, leaving room for what has just aired.
     */
    private var origin = GuideMath.floorSlot(selTime) - SLOT    // time at the left edge
    /**
     * First visible row. reveal and paintComponent keep it in range.
     */
    private var topRow = 0
    /**
     * Set by act when Enter hits a PAST cell. Any move, click or home clears it, and while it is
     * set updateAction paints the line red.
     */
    private var refused = false                                  // Enter on a PAST cell

    /** The provider's catch-up list per channel key; a failed fetch is kept as an empty list. */
    private val archive = HashMap<String, List<ArchiveItem>>()
    /**
     * Keys whose archive fetch is still running, so a repaint during the fetch does not start
     * another.
     */
    private val loading = HashSet<String>()

    private val grid = Grid()
    private val empty = Theme.label("", 15f, color = Theme.muted)
    private val action = Theme.label(" ", 14f)
    private val hint = Theme.label(" ", 12f, color = Theme.muted)
    private val cards = CardLayout()
    private val body = JPanel(cards).apply { isOpaque = false }
    private val clock = Icons.clock(14).apply { color = Theme.gold }
    private val play = Icons.play(12).apply { color = Theme.cyan }

    init {
        isOpaque = false
        body.add(grid, "grid")
        // GridBagLayout centres the single empty-state label.
        body.add(JPanel(GridBagLayout()).apply { isOpaque = false; add(empty) }, "empty")
        add(RoundPanel(Theme.panel).apply {
            layout = BorderLayout(0, 6)
            border = BorderFactory.createEmptyBorder(8, 8, 8, 12)
            add(body, BorderLayout.CENTER)
            add(JPanel(BorderLayout(0, 2)).apply {
                isOpaque = false
                add(action, BorderLayout.NORTH)
                add(hint, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
        })
        // Moves the now line.
        Timer(30_000) { grid.repaint() }.start()
        // Sets the texts and picks the card at once, before any channels are shown.
        refresh()
    }

    /** Rows are [channels]; the view goes to now and to the [selected] row. */
    fun show(channels: List<Channel>, selected: Channel?) {
        rows = channels
        // A missing or null selection gives -1, which becomes row 0.
        selRow = channels.indexOfFirst { it.key == selected?.key }.coerceAtLeast(0)
        // The selected row goes to the top. reveal and paintComponent clamp topRow when fewer rows
        // fit.
        topRow = selRow
        home()
        refresh()
    }

    fun refresh() {
        hint.text = t.guideHint
        hint.toolTipText = t.guideHint      // whole, where a narrow box cuts the line
        empty.text = t.guideOnlyEpg
        // With no EPG channels the grid is replaced by the empty message.
        cards.show(body, if (model.epg.channelCount == 0) "empty" else "grid")
        updateAction()
        grid.repaint()
    }

    fun focusGrid() { grid.requestFocusInWindow() }

    private fun archiveOf(c: Channel): List<ArchiveItem> {
        // A cached list, including an empty one from a failed fetch, returns without fetching
        // again.
        archive[c.key]?.let { return it }
        val vod = model.vod
        val id = c.streamId
        // One fetch per channel at a time; channels without catch-up never ask.
        if (vod == null || id == null || c.archiveDays <= 0 || !loading.add(c.key)) return emptyList()
        // The result arrives later through the callback, and until then an empty list is returned.
        // The repaint in the callback calls programmes again and so finds the cached list.
        model.task({ vod.archive(id) }) { r ->
            archive[c.key] = r.getOrDefault(emptyList())
            loading.remove(c.key)
            updateAction(); grid.repaint()
        }
        return emptyList()
    }

    /**
     * Archive items are turned into Programmes so GuideMath.merge can take them together with the
     * EPG list.
     */
    private fun programmes(c: Channel): List<Programme> =
        GuideMath.merge(model.epg.programmes(c), archiveOf(c).map { Programme(it.start, it.stop, it.title, it.desc) })

    /**
     * Without a vod source nothing counts as archive-playable.
     */
    private fun kind(c: Channel, cell: GuideCell) = GuideMath.kind(c, cell, archiveOk = model.vod != null)

    /**
     * Null only when there is no row at selRow, such as with an empty channel list.
     */
    private fun selected(): Pair<Channel, GuideCell>? =
        rows.getOrNull(selRow)?.let { it to GuideMath.cellAt(programmes(it), selTime) }

    /** What Enter does on this cell; null for a future gap, where it does nothing. */
    private fun label(c: Channel, cell: GuideCell): String? = when (kind(c, cell)) {
        GuideKind.LIVE -> t.guideWatch
        GuideKind.ARCHIVE -> t.guidePlayArchive
        // A future gap without a programme yields null, which listOfNotNull in updateAction drops.
        GuideKind.FUTURE -> cell.prog?.let { if (model.isReminder(c, it)) t.guideCancelReminder else t.guideRemind }
        GuideKind.PAST -> t.guideNoArchive
    }

    /**
     * Example: 20:00–21:30, formatted in the default time zone.
     */
    private fun span(cell: GuideCell) = "${time.format(Date(cell.start))}–${time.format(Date(cell.stop))}"

    private fun act() {
        // Does nothing when there are no rows.
        val (c, cell) = selected() ?: return
        val p = cell.prog
        when (kind(c, cell)) {
            GuideKind.LIVE -> onWatch(c)
            // ARCHIVE always has a programme. The provider's own item is passed on when there is one.
            GuideKind.ARCHIVE -> if (p != null) onArchive(c, archiveOf(c)
                .firstOrNull { it.title == p.title && it.start < p.stop && it.stop > p.start }
                ?: ArchiveItem(p.start, p.stop, p.title, p.desc))
            // Toggling also flips the label between remind and cancel on the next updateAction.
            GuideKind.FUTURE -> if (p != null) model.toggleReminder(c, p)
            // Nothing plays; the action line turns red until the selection moves.
            GuideKind.PAST -> refused = true
        }
        updateAction(); grid.repaint()
    }

    private fun updateAction() {
        // A single space rather than an empty string keeps the label's height when nothing is
        // selected.
        val (c, cell) = selected() ?: run { action.text = " "; return }
        // Example: channel name, span, title and action joined by middle dots. A gap has no title,
        // and that part is left out.
        action.text = listOfNotNull(c.name, span(cell), cell.prog?.title, label(c, cell)).joinToString("  ·  ")
        action.foreground = if (refused) Theme.danger else Theme.text
    }

    /** Moves the selection by [dRows] rows and [dCells] cells (-1, 0 or 1) and keeps it in view. */
    private fun moveBy(dRows: Int, dCells: Int = 0) {
        // Also keeps maxOf below from running on an empty list.
        if (rows.isEmpty()) return
        refused = false
        // Example: with 10 rows, selRow 8 and 5 visible rows, PageDown gives 13, clamped to 9.
        selRow = (selRow + dRows).coerceIn(0, rows.lastIndex)
        if (dCells != 0) {
            val list = programmes(rows[selRow])
            val cell = GuideMath.cellAt(list, selTime)
            // Right takes the cell at the current one's stop, and left the cell at the millisecond
            // before its start.
            val next = GuideMath.cellAt(list, if (dCells > 0) cell.stop else cell.start - 1)
            // A cell reaching into the view stays where it is seen, so a long show does not jump
            // the view back to its start.
            selTime = max(next.start, min(origin, GuideMath.floorSlot(next.stop - 1)))
        }
        val now = GuideMath.floorSlot(System.currentTimeMillis())
        // The selection is limited to between the largest archiveDays among the rows (at least
        // one) DAYs back from the current slot and two DAYs ahead.
        selTime = selTime.coerceIn(now - max(1, rows.maxOf { it.archiveDays }) * DAY, now + 2 * DAY)
        // Order matters: reveal moves the view first, so updateAction and the repaint see the
        // final origin and topRow.
        reveal(); updateAction(); grid.repaint()
    }

    private fun home() {
        val now = System.currentTimeMillis()
        selTime = now
        // Same origin as at construction, one SLOT before now's slot.
        origin = GuideMath.floorSlot(now) - SLOT
        refused = false
        reveal(); updateAction(); grid.repaint()
    }

    private fun reveal() {
        // Before the first layout the width is unknown; the view keeps its origin.
        // The selected moment keeps a slot's width of room before the right edge.
        if (grid.width > NAME_W) {
            // The visible time span. Example: an 820 px grid leaves 640 px, which is 4 SLOTs.
            val span = (grid.width - NAME_W).toLong() * SLOT / SLOT_W
            // When the selected moment is less than a SLOT from the right edge, the origin moves
            // right, computed from selTime.
            if (selTime + SLOT > origin + span) origin = GuideMath.floorSlot(selTime + 2 * SLOT - 1 - span)
            // A moment left of the view moves the origin back to it.
            if (selTime < origin) origin = GuideMath.floorSlot(selTime)
        }
        val n = grid.visibleRows()
        if (selRow < topRow) topRow = selRow
        // Example: 5 visible rows, topRow 0 and selRow 6 give topRow 2, so the selected row is the
        // bottom one.
        if (selRow >= topRow + n) topRow = selRow - n + 1
    }

    /** t.today / t.yesterday / t.tomorrow, or the date further away. */
    private fun dayLabel(ms: Long): String {
        val zone = ZoneId.systemDefault()
        // Counts calendar days between today and the moment's date, both in the system zone. So
        // 00:05 tomorrow counts as 1 even when it is minutes away.
        return when (ChronoUnit.DAYS.between(LocalDate.now(zone), Instant.ofEpochMilli(ms).atZone(zone).toLocalDate())) {
            0L -> t.today
            -1L -> t.yesterday
            1L -> t.tomorrow
            else -> SimpleDateFormat("EEE d. M.", t.locale).format(Date(ms))
        }
    }

    /**
     * True only for a moment exactly on local midnight, as a ruler step can be.
     */
    private fun isMidnight(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime() == LocalTime.MIDNIGHT

    private inner class Grid : JComponent() {
        init {
            // Focusable so key events reach the listener once requestFocusInWindow succeeds.
            isFocusable = true
            addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    when (e.keyCode) {
                        KeyEvent.VK_LEFT -> moveBy(0, -1)
                        KeyEvent.VK_RIGHT -> moveBy(0, 1)
                        KeyEvent.VK_UP -> moveBy(-1)
                        KeyEvent.VK_DOWN -> moveBy(1)
                        // Page keys move by a screenful of rows, and moveBy clamps at the ends.
                        KeyEvent.VK_PAGE_UP -> moveBy(-visibleRows())
                        KeyEvent.VK_PAGE_DOWN -> moveBy(visibleRows())
                        // Returns the view to now, as at first show.
                        KeyEvent.VK_HOME -> home()
                        KeyEvent.VK_ENTER -> act()
                        else -> return
                    }
                    // Only handled keys are consumed. Other keys returned early and pass on.
                    e.consume()
                }
            })
            addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    // Clicking gives the grid focus even when the point hits no cell.
                    requestFocusInWindow()
                    val (row, at) = hit(e.point) ?: return
                    // Sets the selection directly, bypassing moveBy and its clamps.
                    selRow = row; selTime = at; refused = false
                    // A single click only selects; a double click also acts, like Enter.
                    if (e.clickCount == 2) act() else { updateAction(); repaint() }
                }
            })
            addMouseWheelListener { e ->
                if (e.wheelRotation != 0) {
                    // Shift with the wheel steps one cell per event, whatever the rotation size.
                    // Otherwise rows move by the rotation amount.
                    if (e.isShiftDown) moveBy(0, e.wheelRotation.coerceIn(-1, 1)) else moveBy(e.wheelRotation)
                }
            }
            addFocusListener(object : FocusAdapter() {
                // Repaints so the focus ring in paintCell appears or goes away.
                override fun focusGained(e: FocusEvent) = repaint()
                override fun focusLost(e: FocusEvent) = repaint()
            })
        }

        /**
         * Whole rows below the header, at least 1. Example: a height of 300 gives (300-34)/46 = 5.
         */
        fun visibleRows() = ((height - HEAD_H) / ROW_H).coerceAtLeast(1)
        /**
         * Example: a moment 1.5 SLOTs after origin lands at 180 + 240 = 420.
         */
        fun x(ms: Long) = NAME_W + ((ms - origin) * SLOT_W / SLOT).toInt()

        /** Row and a moment of the cell under [p]; the name column keeps the selected time. */
        fun hit(p: Point): Pair<Int, Long>? {
            val row = topRow + (p.y - HEAD_H) / ROW_H
            // The y check is needed because integer division truncates toward zero: a point just
            // above the header would otherwise compute row topRow.
            if (p.y < HEAD_H || row !in rows.indices) return null
            // A click on the name column changes only the row and keeps the selected time.
            if (p.x < NAME_W) return row to selTime
            val cell = GuideMath.cellAt(programmes(rows[row]), origin + (p.x - NAME_W).toLong() * SLOT / SLOT_W)
            // A cell starting before the view yields origin, so reveal does not move the view back
            // to the cell's start.
            return row to max(cell.start, origin)
        }

        override fun paintComponent(g: Graphics) {
            val g2 = Theme.aa(g.create())
            g2.color = Theme.panel
            g2.fillRect(0, 0, width, height)
            val n = visibleRows()
            // Keeps the last page full when there are enough rows. If rows.size - n is below 0,
            // topRow becomes 0.
            topRow = topRow.coerceAtMost(rows.size - n).coerceAtLeast(0)
            // Time at the right edge, the same formula as reveal's span.
            val end = origin + (width - NAME_W).toLong() * SLOT / SLOT_W

            // Day of the left edge, then the ruler; a midnight mark names its new day.
            g2.font = Theme.font(14f, bold = true)
            g2.color = Theme.gold
            g2.drawString(dayLabel(origin), 10, 22)
            var s = origin
            while (s < end) {
                val x = x(s)
                // A faint translucent white line marks each slot.
                g2.color = Color(255, 255, 255, 22)
                g2.drawLine(x, HEAD_H - 6, x, height)
                g2.font = Theme.font(12f, bold = isMidnight(s))
                g2.color = if (isMidnight(s)) Theme.gold else Theme.muted
                // A midnight step shows its time followed by the new day's label, in bold gold.
                g2.drawString(time.format(Date(s)) + if (isMidnight(s)) "  " + dayLabel(s) else "", x + 6, 22)
                s += SLOT
            }

            // A clip starting at the name column, so cells that begin before origin cannot paint
            // over names. The translate keeps x() coordinates valid inside it.
            val cells = g2.create(NAME_W, 0, max(0, width - NAME_W), height) as Graphics2D
            cells.translate(-NAME_W, 0)
            // One extra row is drawn so a partly visible last row is filled.
            for (i in topRow until min(rows.size, topRow + n + 1)) {
                val c = rows[i]
                val y = HEAD_H + (i - topRow) * ROW_H
                paintName(g2, c, y, i == selRow)
                val list = programmes(c)
                var at = origin
                // Walks from the left edge cell by cell, each lookup starting at the previous
                // cell's stop.
                while (at < end) {
                    val cell = GuideMath.cellAt(list, at)
                    // A cell is highlighted when it is on the selected row and contains selTime.
                    paintCell(cells, c, cell, y, i == selRow && selTime >= cell.start && selTime < cell.stop)
                    at = cell.stop
                }
            }
            // Disposes only the cells copy here; g2 is still needed for the now line.
            cells.dispose()

            val now = System.currentTimeMillis()
            // The now line appears only when now is inside the visible time range.
            if (now in origin until end) {
                g2.color = Theme.gold
                g2.stroke = BasicStroke(2f)
                g2.drawLine(x(now), HEAD_H - 6, x(now), height)
            }
            g2.dispose()
        }

        private fun paintName(g2: Graphics2D, c: Channel, y: Int, selected: Boolean) {
            g2.color = if (selected) Theme.cardSelected else Theme.card
            g2.fillRoundRect(0, y + 3, NAME_W - 8, ROW_H - 6, 10, 10)
            // A violet bar on the left edge marks the selected channel.
            if (selected) { g2.color = Theme.violet; g2.fillRect(0, y + 8, 3, ROW_H - 16) }
            val num = model.numberOf(c).toString()
            g2.font = Theme.digits(12f)
            g2.color = Theme.muted
            g2.drawString(num, 12, y + ROW_H / 2 + 5)
            g2.font = Theme.mono(14f)
            g2.color = Theme.text
            // The name starts at x 52 and may use NAME_W - 66 = 114 px before being cut with an
            // ellipsis.
            g2.drawString(Theme.ellipsize(g2, c.name, NAME_W - 66), 52, y + ROW_H / 2 + 5)
        }

        private fun paintCell(g2: Graphics2D, c: Channel, cell: GuideCell, y: Int, selected: Boolean) {
            // A cell that begins before the view is drawn from the name column's edge.
            val x0 = max(x(cell.start), NAME_W)
            // 3 px less than the cell's span leaves a gap between neighbours.
            val w = x(cell.stop) - x0 - 3
            val p = cell.prog
            // Gaps are left empty unless selected.
            if (w <= 0 || (p == null && !selected)) return
            val kind = kind(c, cell)
            g2.color = when {
                selected -> Theme.violet
                kind == GuideKind.LIVE -> mix(Theme.cardHover, Theme.cyan, 0.15)
                kind == GuideKind.ARCHIVE -> mix(Theme.card, Theme.violet, 0.25)
                kind == GuideKind.PAST -> mix(Theme.panel, Theme.card, 0.5)
                else -> Theme.card
            }
            g2.fillRoundRect(x0 + 1, y + 3, w, ROW_H - 6, 10, 10)
            // The cyan ring shows only while the grid holds focus.
            if (selected && isFocusOwner) {
                g2.color = Theme.cyan
                g2.stroke = BasicStroke(2f)
                g2.drawRoundRect(x0 + 2, y + 4, w - 2, ROW_H - 8, 10, 10)
            }
            // A selected gap gets its background but no text.
            if (p == null) return
            // Marks at the right: a reminder's clock, the archive's play sign.
            val mark = when {
                kind == GuideKind.FUTURE && model.isReminder(c, p) -> clock
                kind == GuideKind.ARCHIVE -> play
                else -> null
            }
            // A cell that runs past the view is cut at the grid's width, so its mark and text stay
            // visible.
            val right = min(x0 + w, width)      // the cell's right end, or the view's
            mark?.paintIcon(this, g2, right - 20, y + 8)
            // Text width after a 10 px left inset, an 8 px right margin and 20 px for a mark.
            // Example: right - x0 = 200 with a mark gives 162.
            val tw = right - x0 - 18 - (if (mark != null) 20 else 0)
            g2.font = Theme.font(13f, bold = kind == GuideKind.LIVE)
            g2.color = if (kind == GuideKind.PAST && !selected) Theme.muted else Theme.text
            // Title on the upper baseline at y+21, with the time span below it at y+36.
            g2.drawString(Theme.ellipsize(g2, p.title, tw), x0 + 10, y + 21)
            g2.font = Theme.font(11f)
            g2.color = if (selected) Theme.text else Theme.muted
            g2.drawString(Theme.ellipsize(g2, span(cell), tw), x0 + 10, y + 36)
        }
    }
}
