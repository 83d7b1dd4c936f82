/*
 * Modal dialog that loads a channel's archived shows and lets the user pick one to play. On open
 * it shows a loading message, fetches the archive in a background task, keeps only shows inside
 * the channel's archive window and falls back to already-started EPG programmes when nothing is
 * left. The results are grouped by local day into byDay, which feeds the day list on the left.
 * Selecting a day fills the show list on the right. Clicking a show, or pressing Enter on it,
 * closes the dialog and passes the item to onPick.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.ArchiveItem
import eu.torrozo.player.core.Channel
import eu.torrozo.player.core.Lang

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

/** Browse a channel's archive: pick a day on the left, a show on the right. */
class ArchiveDialog(
    owner: JFrame,
    private val model: AppModel,
    private val channel: Channel,
    private val onPick: (ArchiveItem) -> Unit,
) : JDialog(owner, model.t.archiveTitle(channel.name), true) {

    private val dayFormat = SimpleDateFormat("EEEE d. M.", locale())
    private val dayModel = DefaultListModel<Long>()      // day start, millis
    private val dayList = tileList(JList(dayModel))
    private val showModel = DefaultListModel<ArchiveItem>()
    private val showList = tileList(JList(showModel))
    private val message = Theme.label("", 16f, color = Theme.muted)
    private val cards = CardLayout()
    private val body = JPanel(cards)
    /**
     * Shows grouped by local midnight, each list newest first; both the day renderer's count badge
     * and fillShows read it.
     */
    private var byDay: Map<Long, List<ArchiveItem>> = emptyMap()

    init {
        val t = model.t

        // The day label has its first letter upper-cased, and the badge shows how many shows that
        // day holds.
        dayList.cellRenderer = TileRenderer<Long>(
            { day -> dayFormat.format(Date(day)).replaceFirstChar { it.uppercase() } },
            { day -> byDay[day]?.size?.toString() },
        )
        dayList.fixedCellHeight = 48
        // Ignoring adjusting events refills the show list once per finished selection change, not
        // on every drag step.
        dayList.addListSelectionListener { if (!it.valueIsAdjusting) fillShows() }

        showList.cellRenderer = ArchiveRenderer()
        showList.fixedCellHeight = 50
        showList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                val i = showList.locationToIndex(e.point)
                // locationToIndex returns the nearest cell even for a click in the empty space
                // below the list, so the bounds check keeps such clicks from picking the last
                // show.
                if (i >= 0 && showList.getCellBounds(i, i)?.contains(e.point) == true) pick(showModel.getElementAt(i))
            }
        })
        showList.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER) showList.selectedValue?.let(::pick)
                if (e.keyCode == KeyEvent.VK_LEFT) dayList.requestFocusInWindow()
            }
        })
        dayList.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_RIGHT || e.keyCode == KeyEvent.VK_ENTER) {
                    showList.requestFocusInWindow()
                    // Selecting the first show when none is selected lets a second Enter start
                    // playback at once.
                    if (showList.selectedIndex < 0 && showModel.size() > 0) showList.selectedIndex = 0
                }
            }
        })

        body.isOpaque = false
        body.add(JPanel(BorderLayout(12, 0)).apply {
            isOpaque = false
            add(RoundPanel(Theme.panel).apply {
                layout = BorderLayout()
                preferredSize = Dimension(240, 0)
                add(JScrollPane(dayList).also(Theme::styleScroll))
            }, BorderLayout.WEST)
            add(RoundPanel(Theme.panel).apply {
                layout = BorderLayout()
                add(JScrollPane(showList).also(Theme::styleScroll))
            }, BorderLayout.CENTER)
        }, "lists")
        body.add(JPanel(GridBagLayout()).apply {
            isOpaque = false
            add(message)
        }, "message")

        val close = ArxButton(t.close).also { it.onClick { dispose() } }
        contentPane = GradientPanel().apply {
            layout = BorderLayout(0, 14)
            border = BorderFactory.createEmptyBorder(18, 20, 18, 20)
            add(Theme.label(t.archiveTitle(channel.name), 22f, bold = true), BorderLayout.NORTH)
            add(body, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false; add(close) }, BorderLayout.SOUTH)
        }
        closeWithEscape()
        size = Dimension(900, 640)
        setLocationRelativeTo(owner)

        // Pull the archive listing; fall back to the EPG if the server keeps none.
        message.text = t.loadingCatalog
        cards.show(body, "message")
        val vod = model.vod
        val streamId = channel.streamId
        if (vod != null && streamId != null) {
            model.task({ vod.archive(streamId) }) { result ->
                val now = System.currentTimeMillis()
                // archiveDays is raised to at least 1, so the window is never empty: with 0 or 1
                // it reaches back one DAY, and with 3 it reaches back three.
                val from = now - channel.archiveDays.coerceAtLeast(1) * DAY
                // A failed fetch becomes an empty list here, so errors take the same EPG fallback
                // as an empty archive.
                var shows = result.getOrDefault(emptyList()).filter { it.start >= from }
                if (shows.isEmpty()) {
                    // Only programmes that have already started count, so upcoming EPG entries are
                    // never offered as archive items.
                    shows = model.epg.programmes(channel)
                        .filter { it.start <= now && it.start >= from }
                        .map { ArchiveItem(it.start, it.stop, it.title, it.desc) }
                }
                show(shows)
            }
        } else message.text = t.noArchive
    }

    /**
     * Slovak and Hungarian get their own date names; every other language uses English.
     */
    private fun locale() = when (model.lang) {
        Lang.SK -> Locale.forLanguageTag("sk")
        Lang.HU -> Locale.forLanguageTag("hu")
        else -> Locale.ENGLISH
    }

    private fun show(shows: List<ArchiveItem>) {
        if (shows.isEmpty()) {
            message.text = model.t.noArchive
            cards.show(body, "message")
            return
        }
        // For example, shows at 08:00 and 21:00 on the same day share one key, with 21:00 listed
        // first.
        byDay = shows.groupBy { dayStart(it.start) }.mapValues { (_, v) -> v.sortedByDescending { it.start } }
        dayModel.clear()
        byDay.keys.sortedDescending().forEach { dayModel.addElement(it) }
        cards.show(body, "lists")
        // This selection fires the listener, so fillShows loads the newest day; the list is
        // non-empty because empty input returned earlier.
        dayList.selectedIndex = 0
        showList.requestFocusInWindow()
    }

    private fun fillShows() {
        // dayModel.clear can fire a change with no selected day, and the early return keeps the
        // current shows in that case.
        val day = dayList.selectedValue ?: return
        showModel.clear()
        byDay[day].orEmpty().forEach { showModel.addElement(it) }
        if (showModel.size() > 0) showList.selectedIndex = 0
    }

    /**
     * Uses the default time zone, so days split at local midnight rather than UTC.
     */
    private fun dayStart(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun pick(item: ArchiveItem) {
        // The dialog is closed first, and only then is the chosen item handed to the caller.
        dispose()
        onPick(item)
    }
}
