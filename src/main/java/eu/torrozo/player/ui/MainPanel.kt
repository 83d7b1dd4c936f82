/*
 * Builds and drives the main window's content after pairing: a top bar of tab buttons over a
 * CardLayout centre that holds Home, the live player view and the two VOD panels. Live channels,
 * films, episodes, catch-up and casts all go through one VlcPlayer and a shared set of fields
 * (playing, vod, lastLive, state, attempt, fullScreen, guideOpen). Every change ends in
 * updateView, showState and showVod, which rearrange and relabel the views from those fields. The
 * window must call initPlayer once the frame is showing, refresh on each model change and release
 * at shutdown. halt and playVod are the only paths that stop and start a VodRequest, and both save
 * the resume position first. A 20 s timer drives reminders and now / next, and a 1 s timer drives
 * the film clock and periodic progress saves.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.ALL
import eu.torrozo.player.AppModel
import eu.torrozo.player.FAVORITES
import eu.torrozo.player.RECENT
import eu.torrozo.player.Screen
import eu.torrozo.player.core.ARCHIVE_LEAD_MS
import eu.torrozo.player.core.ArchiveItem
import eu.torrozo.player.core.CastCommand
import eu.torrozo.player.core.CastMedia
import eu.torrozo.player.core.Channel
import eu.torrozo.player.core.ParentalPin
import eu.torrozo.player.core.Store
import eu.torrozo.player.player.PlayState
import eu.torrozo.player.player.VlcPlayer

import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.CardLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.GridBagLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.text.SimpleDateFormat
import java.util.Date

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Matches VlcPlayer's MAX_ATTEMPTS: the "reconnecting n/3" count. */
private const val RECONNECTS = 3
/** One ←/→ press or seek button moves this far. */
private const val SEEK_MS = 10_000L
/**
 * Card names: VIDEO and MESSAGE are the stage's two cards. PLAYER is the centre card shown for the
 * Live tab and for any played VodRequest; the other centre cards use the Tab names.
 */
private const val VIDEO = "video"
private const val MESSAGE = "message"
private const val PLAYER = "PLAYER"

/**
 * The main screen after pairing: a top bar with the tabs and one view per tab. Live TV, films,
 * episodes, catch-up shows and casts from a phone all play on the one [canvas], which stays in
 * [stage] for good (removing a heavyweight canvas kills the video); fullscreen and the film
 * player are only other arrangements of the same views.
 */
class MainPanel(
    private val model: AppModel,
    private val frame: JFrame,
    private val onSettings: () -> Unit,
    private val onRestart: () -> Unit,
    private val onQuit: () -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * A getter, so every read goes to model.t again and nothing is cached; labels only change text
     * when refreshTexts runs.
     */
    private val t get() = model.t
    /**
     * 24-hour hours and minutes in the JVM's default time zone, used for now / next lines and
     * reminder questions.
     */
    private val time = SimpleDateFormat("HH:mm")

    /** The one video surface. */
    val canvas = Canvas().apply { background = Color.BLACK; isFocusable = false }
    /** Null until [initPlayer], and for good when libvlc could not start. */
    private var player: VlcPlayer? = null

    /**
     * Starts on HOME; after construction only showTab changes it.
     */
    var tab = Tab.HOME; private set
    /** The film, episode, catch-up show or cast that plays; null for live TV. */
    private var vod: VodRequest? = null
    /**
     * True for any VodRequest, including a live cast from a phone.
     */
    val vodMode get() = vod != null
    /**
     * Set only by setFull; updateView hides everything but the stage while it is true.
     */
    var fullScreen = false; private set
    /** Fullscreen went through the screen device, because VLC's own (Windows only) failed. */
    private var deviceFull = false

    /**
     * The live channel on the canvas. It is null while a VodRequest plays and after halt, and
     * showNowNext and showState read it.
     */
    private var playing: Channel? = null
    /** The live channel a film or show replaced, played again when it goes back to live TV. */
    private var lastLive: Channel? = null
    /**
     * state and attempt are copied from VlcPlayer's onState callback; attempt is the reconnect
     * count shown as "n of RECONNECTS" while buffering.
     */
    private var state = PlayState.IDLE
    private var attempt = 0
    /**
     * Survives a film: updateView hides the guide while vod is set, and it shows again afterwards
     * if this is still true.
     */
    private var guideOpen = false
    /** A film detail opened from Home: Esc goes back there. */
    private var homeBack = false
    /**
     * Guards checkReminder against running again while its modal question is open, because a Swing
     * Timer still fires inside a modal dialog's event loop.
     */
    private var reminding = false
    /**
     * Seconds counted by vodTimer since the last playVod, which resets it, so the first save comes
     * 10 s after each start.
     */
    private var ticks = 0

    // --- top bar and tabs ---
    private val tabButtons = Tab.entries.associateWith { TabButton() }
    /**
     * Hidden in fullscreen by updateView.
     */
    private val topBar = JPanel(BorderLayout())
    /** Hidden on Home, which shows its own. */
    private val topLogo = logo(24f)
    /**
     * Cards keyed by Tab.HOME, Tab.MOVIES, Tab.SERIES names and PLAYER; Tab.LIVE has no card of
     * its own.
     */
    private val cards = CardLayout()
    /** The centre area below the top bar, one card per tab. */
    val center = JPanel(cards)

    /**
     * Each Home tile that plays a channel goes through playChannel, so it switches to the Live tab
     * first.
     */
    private val home = HomePanel(model, ::playChannel)
    /**
     * Both VOD panels hand their choice to playVod, which takes over the PLAYER card while the tab
     * button stays on MOVIES or SERIES.
     */
    private val movies = VodPanel(model, Tab.MOVIES, ::playVod)
    private val series = VodPanel(model, Tab.SERIES, ::playVod)

    // --- live: groups and channels ---
    private val groupModel = DefaultListModel<String>()
    /**
     * groupModel mirrors model.groups; refreshGroups only rewrites it when the list differs.
     */
    private val groupList = tileList(JList(groupModel))
    private val groupsTitle = Theme.label("", 13f, bold = true, color = Theme.muted)
    /**
     * True while refreshGroups rewrites the list and its selection, so the selection listener does
     * not take that for a user's choice and call openGroup.
     */
    private var fillingGroups = false
    private val search = HintField("")
    private val favEdit = ArxButton("")
    private val chModel = DefaultListModel<Channel>()
    private val channelList = tileList(JList(chModel))
    /**
     * The list last put into chModel. A new list is compared with it to skip rebuilding, and step
     * and playChannel look up channel indices in it.
     */
    private var shown: List<Channel> = emptyList()
    private val chCards = CardLayout()
    /**
     * Switches between the "list" card and the "empty" card with its message and retry button.
     */
    private val chBody = JPanel(chCards)
    private val emptyText = Theme.label("", 15f, color = Theme.muted)
    private val retry = ArxButton("", primary = true)
    /**
     * The groups and channels columns; hidden in fullscreen and while a VodRequest plays.
     */
    private val left = JPanel(BorderLayout(14, 0))

    // --- video, now / next, guide ---
    private val stageCards = CardLayout()
    /**
     * Holds the canvas for good; showState only flips which card is on top.
     */
    private val stage = JPanel(stageCards)
    private val stageText = Theme.label("", 18f, color = Theme.muted)
    private val nameLabel = Theme.label(" ", 18f, bold = true)
    private val nowLabel = Theme.label(" ", 14f)
    private val nextLabel = Theme.label(" ", 14f, color = Theme.muted)
    private val fullButton = iconButton(Icons.fullscreen(18))
    private val muteButton = iconButton(Icons.speaker(18))
    private val castButton = iconButton(Icons.cast(18))
    private val guideButton = iconButton(Icons.guide(18))
    private val vodFullButton = iconButton(Icons.fullscreen(18))
    private val vodCastButton = iconButton(Icons.cast(18))
    /**
     * The live now / next bar; updateView swaps it with vodBar depending on vod.
     */
    private val infoBar = RoundPanel(Theme.panel)
    private val guide = GuideGrid(model, ::playChannel, ::playArchive)
    private val guideBox = GuideBoxPanel(this, BorderLayout())
    private val help = Theme.label(" ", 12f, color = Theme.muted)
    /**
     * A vertical stack under the stage of infoBar, vodBar, guideBox and help; hidden in
     * fullscreen.
     */
    private val below = JPanel()

    // --- film / episode / catch-up control bar ---
    private val vodBar = RoundPanel(Theme.panel)
    private val backButton = ArxButton("").apply { icon = Icons.back(16) }
    private val vodTitle = Theme.label(" ", 16f, bold = true)
    private val vodSub = Theme.label(" ", 13f, color = Theme.muted)
    private val rewind = iconButton(Icons.skip(18, forward = false))
    private val pauseButton = iconButton(Icons.pause(18))
    private val forward = iconButton(Icons.skip(18, forward = true))
    private val timeLabel = Theme.label(" ", 14f)
    private val nextButton = ArxButton("").apply { icon = Icons.next(16) }
    private val seekBar = SeekBar()
    /**
     * Started by playVod, stopped by halt and release; each tick updates the clock and every tenth
     * saves progress.
     */
    private val vodTimer = Timer(1000) { tick() }

    /**
     * buildLive and buildVodBar must run before videoCol and playerView are assembled, since they
     * fill stage, left and below.
     */
    init {
        isOpaque = false

        // top bar: logo and the four tabs
        topBar.isOpaque = false
        topBar.border = BorderFactory.createEmptyBorder(12, 28, 6, 28)
        topBar.add(topLogo, BorderLayout.WEST)
        topBar.add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            isOpaque = false
            // Every tab button goes through showTab, so leaving a tab also stops what it played.
            tabButtons.forEach { (tb, b) -> b.onClick { showTab(tb) }; add(b) }
        }, BorderLayout.EAST)

        buildLive()
        buildVodBar()

        val videoCol = JPanel(BorderLayout(0, 10)).apply {
            isOpaque = false
            add(stage, BorderLayout.CENTER)
            add(below, BorderLayout.SOUTH)
        }
        val playerView = JPanel(BorderLayout(14, 0)).apply {
            isOpaque = false
            add(left, BorderLayout.WEST)
            add(videoCol, BorderLayout.CENTER)
        }
        center.isOpaque = false
        center.add(home, Tab.HOME.name)
        center.add(playerView, PLAYER)
        center.add(movies, Tab.MOVIES.name)
        center.add(series, Tab.SERIES.name)
        add(topBar, BorderLayout.NORTH)
        add(center, BorderLayout.CENTER)

        home.onLive = { showTab(Tab.LIVE) }
        home.onMovies = { showTab(Tab.MOVIES) }
        home.onSeries = { showTab(Tab.SERIES) }
        // An open guide opens again, at now and with focus, as on its first opening.
        home.onGuide = { showTab(Tab.LIVE); guideOpen = false; toggleGuide() }
        // After showTab's own focus request, which is queued too.
        home.onSearch = { showTab(Tab.LIVE); SwingUtilities.invokeLater { search.requestFocusInWindow() } }
        // Home's archive and playlist tiles open pickers instead of switching tabs.
        home.onArchive = ::pickArchiveChannel
        home.onPlaylist = ::pickPlaylist
        home.onSettings = onSettings
        home.onExit = ::askExit
        // homeBack is set after showTab, which clears it, so Esc from this film detail goes back
        // to Home.
        home.onMovie = { item -> showTab(Tab.MOVIES); movies.showItem(item); homeBack = true }

        model.onCast = { cmd ->
            when (cmd) {
                is CastCommand.Play -> playCast(cmd.media)
                // Through stopPlayer, so a film view returns to its backTab rather than staying on
                // an empty player.
                CastCommand.Stop -> stopPlayer()
                is CastCommand.Paired -> Unit
            }
        }
        // Reminders, and now / next and the channel rows' progress moving on.
        Timer(20_000) {
            // Each tick also moves the now / next text and the channel rows' progress on, with no
            // new data needed.
            checkReminder()
            showNowNext(); channelList.repaint()
        }.start()

        // The first tab is shown directly rather than through showTab, so nothing is halted and no
        // focus is requested before the frame shows.
        tabButtons.getValue(tab).active = true
        cards.show(center, tab.name)
        updateView()
    }

    private fun buildLive() {
        groupList.cellRenderer = groupRenderer(model)
        groupList.fixedCellHeight = 48
        groupList.addListSelectionListener {
            // Skips intermediate drag events and the changes refreshGroups makes itself.
            if (it.valueIsAdjusting || fillingGroups) return@addListSelectionListener
            // Selecting the group that is already active does nothing, so only a real change calls
            // openGroup.
            groupList.selectedValue?.takeIf { g -> g != model.activeGroup }?.let(::openGroup)
        }
        // groupMenu returns null for the built-in groups, and popupOn then shows nothing.
        groupList.addMouseListener(popupOn(groupList) { g -> groupMenu(g) })
        groupsTitle.border = BorderFactory.createEmptyBorder(12, 18, 4, 0)
        val groupsCol = RoundPanel(Theme.panel).apply {
            layout = BorderLayout()
            // A height of 0 leaves the height to BorderLayout, which stretches the column; only
            // the width of 250 holds.
            preferredSize = Dimension(250, 0)
            add(groupsTitle, BorderLayout.NORTH)
            add(JScrollPane(groupList).also(Theme::styleScroll), BorderLayout.CENTER)
        }

        channelList.cellRenderer = ChannelRenderer(model)
        channelList.fixedCellHeight = 58
        channelList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(e)) return
                // rowAt is null below the last row, so a click in the empty space plays nothing.
                rowAt(channelList, e)?.let { playChannel(chModel[it]) }
            }
        })
        channelList.addMouseListener(popupOn(channelList) { c -> channelMenu(c) })
        channelList.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Enter plays the highlighted row, which the arrow keys move without playing.
                if (e.keyCode == KeyEvent.VK_ENTER) channelList.selectedValue?.let(::playChannel)
            }
        })
        search.preferredSize = Dimension(0, 40)
        search.document.addDocumentListener(object : DocumentListener {
            // Every edit, typed or set in code, re-filters through refreshChannels, so clearing
            // search.text also reloads the group's channels.
            override fun insertUpdate(e: DocumentEvent) = refreshChannels()
            override fun removeUpdate(e: DocumentEvent) = refreshChannels()
            override fun changedUpdate(e: DocumentEvent) = refreshChannels()
        })
        // Down from the search field goes on into the results.
        search.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Only with results: Down or Enter selects the first row if none is selected and
                // moves focus into the list without playing.
                if ((e.keyCode == KeyEvent.VK_DOWN || e.keyCode == KeyEvent.VK_ENTER) && chModel.size > 0) {
                    if (channelList.selectedIndex < 0) channelList.selectedIndex = 0
                    channelList.requestFocusInWindow()
                }
            }
        })
        favEdit.onClick { FavEditDialog(frame, model).isVisible = true }
        // The button is visible only while model.channelError is set, as refreshChannels decides.
        retry.onClick { model.loadChannels() }

        chBody.isOpaque = false
        chBody.add(JScrollPane(channelList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
            .also(Theme::styleScroll), "list")
        chBody.add(JPanel(GridBagLayout()).apply {
            isOpaque = false
            add(column(emptyText, Box.createVerticalStrut(14) as JComponent, retry))
        }, "empty")
        val channelsCol = RoundPanel(Theme.panel).apply {
            layout = BorderLayout(0, 4)
            border = BorderFactory.createEmptyBorder(10, 8, 4, 8)
            preferredSize = Dimension(390, 0)
            add(JPanel(BorderLayout(8, 0)).apply {
                isOpaque = false
                add(search, BorderLayout.CENTER); add(favEdit, BorderLayout.EAST)
            }, BorderLayout.NORTH)
            add(chBody, BorderLayout.CENTER)
        }
        left.isOpaque = false
        left.add(groupsCol, BorderLayout.WEST)
        left.add(channelsCol, BorderLayout.CENTER)

        // The stage shows the canvas, or a message in its place while there is no picture.
        stage.background = Color.BLACK
        // The canvas is added once and never removed; showState switches to MESSAGE to cover it
        // instead.
        stage.add(canvas, VIDEO)
        stage.add(JPanel(GridBagLayout()).apply { background = Color.BLACK; add(stageText) }, MESSAGE)
        canvas.addMouseListener(object : MouseAdapter() {
            // Only a double-click toggles; a single click on the video does nothing.
            override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) toggleFullScreen() }
        })

        fullButton.onClick { toggleFullScreen() }
        muteButton.onClick { toggleMute() }
        castButton.onClick { sendToTv() }
        guideButton.onClick { toggleGuide() }
        infoBar.layout = BorderLayout(12, 0)
        infoBar.border = BorderFactory.createEmptyBorder(10, 16, 10, 12)
        infoBar.add(JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(nameLabel); add(Box.createVerticalStrut(4)); add(nowLabel); add(Box.createVerticalStrut(2)); add(nextLabel)
        }, BorderLayout.CENTER)
        infoBar.add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            add(guideButton); add(castButton); add(muteButton); add(fullButton)
        }, BorderLayout.EAST)

        guideBox.isOpaque = false
        guideBox.add(guide, BorderLayout.CENTER)
        below.isOpaque = false
        below.layout = BoxLayout(below, BoxLayout.Y_AXIS)
        // Each item but help is followed by an 8 px strut, so the gaps stay even when updateView
        // hides some items.
        listOf(infoBar, vodBar, guideBox, help).forEach {
            it.alignmentX = LEFT_ALIGNMENT
            below.add(it)
            if (it !== help) below.add(Box.createVerticalStrut(8))
        }
    }

    private fun buildVodBar() {
        // Back goes through closeVod, which can restart the channel the film replaced.
        backButton.onClick { closeVod() }
        rewind.onClick { seekBy(-SEEK_MS) }
        // The pause icon is not set here; showTime redraws it from player.isPlaying on the next
        // tick.
        pauseButton.onClick { player?.togglePause() }
        forward.onClick { seekBy(SEEK_MS) }
        nextButton.onClick { playNext() }
        vodCastButton.onClick { sendToTv() }
        vodFullButton.onClick { toggleFullScreen() }
        // A digits font for the position / length text.
        timeLabel.font = Theme.digits(14f)
        vodBar.layout = BorderLayout(16, 0)
        vodBar.border = BorderFactory.createEmptyBorder(10, 12, 10, 16)
        vodBar.add(backButton, BorderLayout.WEST)
        vodBar.add(JPanel(BorderLayout(0, 6)).apply {
            isOpaque = false
            add(JPanel().apply {
                isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(vodTitle); add(vodSub)
            }, BorderLayout.CENTER)
            add(seekBar, BorderLayout.SOUTH)
        }, BorderLayout.CENTER)
        vodBar.add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            add(rewind); add(pauseButton); add(forward); add(timeLabel); add(nextButton)
            add(vodCastButton); add(vodFullButton)
        }, BorderLayout.EAST)
    }

    // ---- members the window calls --------------------------------------------

    /**
     * Called once the frame shows, since the canvas needs its native window. Without libvlc the
     * stage says so instead.
     */
    fun initPlayer() {
        // Any exception from constructing VlcPlayer is printed and leaves player null for good;
        // showState then shows the vlcMissing text.
        player = runCatching { VlcPlayer(canvas, frame) }
            .onFailure { it.printStackTrace() }.getOrNull()
            ?.apply {
                // Stored values, with defaults of 1500 ms of live buffer and no adaptive extra.
                cachingMs = Store.int("liveBuffer", 1500)
                adaptiveExtraMs = Store.int("liveBufferExtra", 0)
                audioLanguages = model.audioLanguages
                // Persisted so the next start begins with the extra the player last adapted to.
                onAdaptiveChange = { Store.put("liveBufferExtra", it.toString()) }
                // Player states only update fields and the stage message; the callback starts no
                // playback.
                onState = { s, n -> state = s; attempt = n; showState() }
                // A finished film or episode goes to vodFinished, which plays the next episode or
                // closes the view.
                onFinished = ::vodFinished
            }
        showState()
    }

    /** On every model change: texts, lists, now / next, states and the visible tab. */
    fun refresh() {
        // Texts first, so the lists and states below are built with the current words.
        refreshTexts()
        home.refresh()
        refreshGroups()
        refreshChannels()
        showNowNext()
        showState()
        showVod()
        // A VOD panel is only reactivated while no VodRequest covers it with the player.
        if (vod == null && tab == Tab.MOVIES) movies.activate()
        if (vod == null && tab == Tab.SERIES) series.activate()
        guide.refresh()
    }

    /** Stops what plays, a film's or episode's position saved first; a film's view goes back to its tab. */
    fun stopPlayer() {
        // Read before halt clears vod, to know whether a film's view has to go back to its tab.
        val r = vod
        halt()
        if (r != null) showTab(r.backTab) else updateView()
    }

    fun release() {
        // The timer is stopped first so no tick reads the player while it is released.
        vodTimer.stop()
        player?.release()
    }

    /** Only the video goes fullscreen: the rest of the window hides and the canvas fills it. */
    fun setFull(on: Boolean) {
        // Does nothing when nothing changes, and refuses to turn on outside the Live tab unless a
        // VodRequest plays; for example Movies with no film open returns here.
        if (on == fullScreen || (on && tab != Tab.LIVE && vod == null)) return
        fullScreen = on
        updateView()
        val device = frame.graphicsConfiguration.device
        // The layout changes before the native switch, so the canvas already fills the window when
        // it goes fullscreen.
        if (on) {
            // VLC's fullscreen works on Windows only; elsewhere the window covers the screen.
            deviceFull = player?.setFullScreen(true)?.isSuccess != true
            if (deviceFull) device.fullScreenWindow = frame
        } else {
            // Undoes whichever path was used to turn fullscreen on.
            if (deviceFull) device.fullScreenWindow = null else player?.setFullScreen(false)
            deviceFull = false
        }
        // Back in the live view, focus returns to the channel list so the keys zap again.
        if (vod == null && tab == Tab.LIVE && !on) channelList.requestFocusInWindow()
    }

    fun toggleFullScreen() = setFull(!fullScreen)

    fun toggleMute() {
        val p = player ?: return
        // toggleMute returns the new muted state, and the icon follows it.
        val muted = p.toggleMute()
        muteButton.icon = Icons.speaker(18, muted)
    }

    /** Plays the previous / next channel of the shown list, round the ends. */
    fun step(delta: Int) {
        val n = chModel.size
        if (n == 0) return
        // The index of the playing channel in shown, or the selected row when the playing one is
        // not listed.
        val cur = shown.indexOfFirst { it.key == playing?.key }.takeIf { it >= 0 } ?: channelList.selectedIndex
        // Wraps with floorMod: with 5 rows, 4 + 1 gives 0 and 0 − 1 gives 4. With no current row,
        // forward starts at the first and back at the last.
        val next = if (cur < 0) (if (delta > 0) 0 else n - 1) else Math.floorMod(cur + delta, n)
        playChannel(chModel[next])
    }

    /** Space pauses, ←/→ seek; false for any other key. */
    fun vodKey(code: Int): Boolean {
        // No VodRequest (null) or a live cast both give false, so the live view keeps these keys
        // for zapping.
        if (vod?.live != false) return false
        when (code) {
            KeyEvent.VK_SPACE -> player?.togglePause()
            KeyEvent.VK_LEFT -> seekBy(-SEEK_MS)
            KeyEvent.VK_RIGHT -> seekBy(SEEK_MS)
            else -> return false
        }
        return true
    }

    /** One step back within the tab; false when there is nothing to go back to. */
    fun backInTab(): Boolean {
        // A playing VodRequest is always the first thing closed.
        if (vod != null) { closeVod(); return true }
        return when (tab) {
            Tab.MOVIES, Tab.SERIES -> {
                val panel = if (tab == Tab.MOVIES) movies else series
                when {
                    // The panel's own back, such as leaving a detail, wins over going back to
                    // Home.
                    panel.back() -> true
                    homeBack -> { showTab(Tab.HOME); true }
                    else -> false
                }
            }
            Tab.LIVE -> when {
                guideOpen -> { toggleGuide(); true }
                // Clearing the text re-filters through the document listener back to the active
                // group.
                search.text.isNotEmpty() -> { search.text = ""; channelList.requestFocusInWindow(); true }
                else -> false
            }
            Tab.HOME -> false
        }
    }

    // ---- views -----------------------------------------------------------------

    /** Shows [next]'s view; a film or show stops first, and live TV stops when its view goes. */
    private fun showTab(next: Tab) {
        // Fullscreen is only left when going to another tab; Live to Live keeps it.
        if (fullScreen && next != Tab.LIVE) setFull(false)
        // Live TV keeps playing when Live is chosen again. A VodRequest always stops, and live TV
        // stops when its tab is left.
        if (vod != null || (next != Tab.LIVE && playing != null)) halt()
        homeBack = false
        tab = next
        tabButtons.forEach { (k, b) -> b.active = k == next }
        // Live has no card of its own and uses the shared PLAYER card.
        cards.show(center, if (next == Tab.LIVE) PLAYER else next.name)
        updateView()
        when (next) {
            // Focus only moves once the card is shown.
            Tab.HOME -> { home.refresh(); SwingUtilities.invokeLater { home.focusDefault() } }
            // Queued, like Home's focus, so it runs after the card is visible.
            Tab.LIVE -> SwingUtilities.invokeLater { channelList.requestFocusInWindow() }
            Tab.MOVIES -> movies.activate()
            Tab.SERIES -> series.activate()
        }
    }

    /** Arranges the views for live TV, the film player and fullscreen. */
    private fun updateView() {
        topBar.isVisible = !fullScreen
        // Home shows its own logo, but a film opened over Home's tab still needs this one.
        topLogo.isVisible = tab != Tab.HOME || vod != null
        center.border = if (fullScreen) null else BorderFactory.createEmptyBorder(6, 28, 18, 28)
        // The group and channel columns are only shown in windowed live TV.
        left.isVisible = !fullScreen && vod == null
        below.isVisible = !fullScreen
        infoBar.isVisible = vod == null
        vodBar.isVisible = vod != null
        guideBox.isVisible = guideOpen && vod == null
        // A VodRequest forces the PLAYER card whatever tab button is active, so films play on the
        // same stage and canvas.
        if (vod != null) cards.show(center, PLAYER)
        help.text = if (vod != null) t.vodKeys else t.keysHelp
        // Needed because the views' visibility depends on vod and fullScreen, which showState and
        // showVod also read.
        showState()
        showVod()
        revalidate(); repaint()
    }

    private fun toggleGuide() {
        guideOpen = !guideOpen
        // Opening fills the guide with the current list and playing channel; a closed guide is not
        // kept up to date.
        if (guideOpen) guide.show(shown, playing)
        updateView()
        // The guide's focus waits for the queued layout; closing moves focus back at once.
        if (guideOpen) SwingUtilities.invokeLater { guide.focusGrid() }
        else channelList.requestFocusInWindow()
    }

    private fun refreshTexts() {
        tabButtons.getValue(Tab.HOME).text = t.home
        tabButtons.getValue(Tab.LIVE).text = t.live
        tabButtons.getValue(Tab.MOVIES).text = t.movies
        tabButtons.getValue(Tab.SERIES).text = t.series
        // The groups heading is shown in upper case.
        groupsTitle.text = t.groups.uppercase()
        search.hint = t.search
        favEdit.text = t.favEditButton
        retry.text = t.retry
        fullButton.toolTipText = t.fullscreen
        vodFullButton.toolTipText = t.fullscreen
        muteButton.toolTipText = t.mute
        castButton.toolTipText = t.castTitle
        vodCastButton.toolTipText = t.castTitle
        guideButton.toolTipText = t.guide
        backButton.text = t.back
        nextButton.text = t.nextEpisode
        // The same choice as updateView, for when only the words change.
        help.text = if (vod != null) t.vodKeys else t.keysHelp
    }

    private fun refreshGroups() {
        val groups = model.groups
        fillingGroups = true
        // Rebuilt only when the groups differ, so a refresh with equal data keeps scroll and
        // selection.
        if (groupModel.elements().toList() != groups) { groupModel.clear(); groupModel.addAll(groups) }
        // −1 when the active group is not listed, and the selection is then cleared.
        val i = groups.indexOf(model.activeGroup)
        if (groupList.selectedIndex != i) {
            if (i >= 0) groupList.selectedIndex = i else groupList.clearSelection()
        }
        fillingGroups = false
        groupList.repaint()
    }

    /** The search results or the active group; the selected row kept by key, empty states said. */
    private fun refreshChannels() {
        // Surrounding spaces are ignored, so a query of only spaces lists the group.
        val q = search.text.trim()
        val group = model.activeGroup
        // A query searches across the model rather than within the active group.
        val list = if (q.isNotEmpty()) model.search(q) else model.channelsOf(group)
        // The rows are rebuilt only for a different list, so a plain refresh keeps scroll and
        // selection.
        if (list != shown) {
            // The selected row's key, or the playing channel's when nothing is selected, is looked
            // for again in the new list.
            val sel = channelList.selectedValue?.key ?: playing?.key
            shown = list
            chModel.clear(); chModel.addAll(list)
            val i = list.indexOfFirst { it.key == sel }
            if (i >= 0) { channelList.selectedIndex = i; channelList.ensureIndexIsVisible(i) }
            // An open guide follows the new list.
            if (guideOpen) guide.show(list, playing)
        }
        // Favourites numbering and the edit button are only shown for the Favourites group with no
        // query.
        val favs = q.isEmpty() && group == FAVORITES
        channelList.putClientProperty(FAV_NUMBERING, favs)
        favEdit.isVisible = favs
        channelList.setPlayingKey(playing?.key)

        // The first match wins: a load error before loading, an empty playlist before a query with
        // no hits, and a locked group before empty Favourites.
        val empty = when {
            list.isNotEmpty() -> null
            model.channelError != null -> model.channelError
            model.data == null -> t.loadingChannels
            model.data?.channels?.isEmpty() == true -> t.playlistEmpty
            q.isNotEmpty() -> t.nothingFound
            model.isGroupLocked(group) -> t.lockedGroupInfo
            group == FAVORITES -> t.noFavorites
            else -> t.noChannels
        }
        // Retry only makes sense for a load error.
        retry.isVisible = empty != null && model.channelError != null
        emptyText.text = html(empty ?: "", 300)
        // The message card replaces the list whenever there is something to say.
        chCards.show(chBody, if (empty == null) "list" else "empty")
    }

    /** A locked group asks the PIN first; its channels are listed only once unlocked. */
    private fun openGroup(g: String) {
        // Clearing the query first, so the opened group's channels are listed rather than old
        // results.
        if (search.text.isNotEmpty()) search.text = ""
        // An unlocked group opens at once.
        if (!model.isGroupLocked(g)) { model.activeGroup = g; return }
        // The selection stays on the open group until the PIN is right.
        SwingUtilities.invokeLater {
            refreshGroups()
            Pin.ask(this, model) { model.activeGroup = g }
        }
    }

    private fun showNowNext() {
        val c = playing
        // Both are null when nothing live plays, so the labels blank out during a film.
        val now = c?.let { model.epg.now(it) }
        val next = c?.let { model.epg.next(it) }
        nameLabel.text = c?.name ?: " "
        nowLabel.text = when {
            c == null -> " "
            // A playing channel with no current programme says so instead of leaving the line
            // blank.
            now == null -> t.noEpg
            else -> "${t.now}   ${time.format(Date(now.start))}–${time.format(Date(now.stop))}   ${now.title}"
        }
        // With no next programme, the line holds a space so it keeps its height.
        nextLabel.text = next?.let { "${t.next}   ${time.format(Date(it.start))}   ${it.title}" } ?: " "
    }

    /** The stage shows the video, or in its place what keeps it from showing. */
    private fun showState() {
        // Order matters: a missing player wins, then buffering, offline and error. Buffering with
        // attempt 2 shows reconnecting(2, 3). IDLE with nothing at all asks for a channel, and any
        // other case shows the video card.
        val text = when {
            player == null -> t.vlcMissing
            state == PlayState.BUFFERING -> if (attempt == 0) t.loading else t.reconnecting(attempt, RECONNECTS)
            state == PlayState.OFFLINE -> t.streamOffline
            state == PlayState.ERROR -> t.cannotPlay
            state == PlayState.PLAYING -> null
            vod == null && playing == null -> t.pickChannel
            else -> null
        }
        stageText.text = text ?: ""
        stageCards.show(stage, if (text == null) VIDEO else MESSAGE)
    }

    /** The control bar's texts, and which of its buttons the played item has. */
    private fun showVod() {
        val r = vod ?: return
        vodTitle.text = r.title
        // Joins the cast note and subtitle, for example "castFromPhone · S1 E2"; with neither, a
        // space keeps the line's height.
        vodSub.text = listOfNotNull(t.castFromPhone.takeIf { r.cast }, r.subtitle).joinToString("   ·   ").ifEmpty { " " }
        // Only shown while episodes remain queued.
        nextButton.isVisible = r.nextEpisodes.isNotEmpty()
        // A live cast cannot seek or pause, so its controls are hidden.
        listOf(rewind, pauseButton, forward, seekBar).forEach { it.isVisible = !r.live }
        showTime()
    }

    private fun showTime() {
        val r = vod ?: return
        val p = player ?: return
        // A live cast shows a live label instead of a clock; anything else shows position and
        // length, catch-up ones counted from the show's start.
        timeLabel.text = if (r.live) t.castLive else "${msText(position())} / ${msText(length())}"
        // The icon follows the player's real state, so pausing by key or button both show here
        // within a second.
        pauseButton.icon = if (p.isPlaying) Icons.pause(18) else Icons.play(18)
        // Repainted every tick so the bar moves with position.
        seekBar.repaint()
    }

    /** Every second while a film or show plays; every 10 s its position is saved. */
    private fun tick() {
        showTime()
        // With ticks reset by playVod, saves happen at 10, 20, 30 s and so on after each start.
        if (++ticks % 10 == 0) saveProgress()
    }

    // ---- live TV ---------------------------------------------------------------

    /** Plays [c] in the live view: Home's tiles, the guide, a click or Enter, zapping, a reminder. */
    private fun playChannel(c: Channel) {
        // Switching tabs through showTab also halts any VodRequest, so the live channel replaces
        // it.
        if (tab != Tab.LIVE || vod != null) showTab(Tab.LIVE)
        playing = c
        // The model's audio languages are handed to the player before every play, so a change in
        // them takes effect at the next zap.
        player?.let { it.audioLanguages = model.audioLanguages; it.play(c.streamUrl) }
        val i = shown.indexOfFirst { it.key == c.key }
        // The row is only selected when the channel is in the shown list; a channel from Home or
        // the guide in another group just plays.
        if (i >= 0) { channelList.selectedIndex = i; channelList.ensureIndexIsVisible(i) }
        channelList.setPlayingKey(c.key)
        showNowNext()
        showState()
        // Recorded for the Recent group.
        model.markPlayed(c)
    }

    /** Stops what plays, a film's position saved first; the view stays. */
    private fun halt() {
        // Must run before vod is cleared, since saveProgress reads it.
        saveProgress()
        vodTimer.stop()
        vod = null
        playing = null
        // player.stop is skipped without libvlc; the fields are reset either way.
        player?.stop()
        channelList.setPlayingKey(null)
        showNowNext()
    }

    // ---- films, episodes, catch-up, casts -------------------------------------

    /**
     * Plays a film, episode, catch-up show or cast on the canvas, with the control bar under it.
     * The VodPanels' play callback.
     */
    internal fun playVod(r: VodRequest) {
        // Saves the previous item when one replaces another, as with the next episode.
        saveProgress()
        // lastLive is only taken when the first VodRequest replaces live TV, so a chain of
        // episodes does not overwrite it with null.
        if (vod == null) lastLive = playing
        playing = null
        channelList.setPlayingKey(null)
        vod = r
        // Restarts the 10-second save rhythm for the new item.
        ticks = 0
        // The layout switches before the stream starts, so the control bar and PLAYER card are up
        // during buffering.
        updateView()
        player?.let {
            it.audioLanguages = model.audioLanguages
            // Live casts use plain play; anything else starts at startMs through playVod.
            if (r.live) it.play(r.url) else it.playVod(r.url, r.startMs)
        }
        vodTimer.start()
    }

    /** The control bar's back: to the tab the film came from (live TV plays on where it was). */
    private fun closeVod() {
        val r = vod ?: return
        // Read before stopPlayer, which goes through halt.
        val live = lastLive
        stopPlayer()
        // Only a film opened from the Live tab restarts the channel it replaced; other tabs just
        // show their view.
        if (r.backTab == Tab.LIVE) live?.let(::playChannel)
    }

    /** A film or episode played to its end leaves nothing to resume; a series goes on. */
    private fun vodFinished() {
        val r = vod ?: return
        // Position and length 0 clear the item's resume point, and the series' one too.
        r.resumeKey?.let { model.saveResume(it, 0, 0) }
        r.series?.let { model.saveResume("s.${it.id}", 0, 0) }
        // A queued episode plays on; otherwise the view closes as if Back were pressed.
        if (r.nextEpisodes.isNotEmpty()) playNext() else closeVod()
    }

    private fun playNext() {
        val r = vod ?: return
        // Nothing happens without a queued episode or without the VOD api.
        val ep = r.nextEpisodes.firstOrNull() ?: return
        val api = model.vod ?: return
        // Records the episode before it plays, so the series resumes from it.
        r.series?.let { model.setLastEpisode(it.id, ep.id) }
        // The copy keeps title, series and backTab; the resume key is "e." plus the episode id,
        // and the queue shrinks by one.
        playVod(r.copy(
            subtitle = episodeSubtitle(ep),
            url = api.episodeUrl(ep), resumeKey = "e.${ep.id}", startMs = model.resumeOf("e.${ep.id}"),
            nextEpisodes = r.nextEpisodes.drop(1)))
    }

    /**
     * Saved only while the picture runs, so a film stopped before it reached its resume point
     * keeps that point. An episode also saves under its series, which the poster grid shows.
     */
    private fun saveProgress() {
        val r = vod ?: return
        val key = r.resumeKey ?: return
        val p = player ?: return
        val len = p.lengthMs
        // Also skipped for a live cast or an unknown length, where len is 0 or less.
        if (state != PlayState.PLAYING || len <= 0) return
        val pos = p.timeMs
        model.saveResume(key, pos, len)
        // The series' key "s." plus its id holds the same numbers as the episode.
        r.series?.let { model.saveResume("s.${it.id}", pos, len) }
    }

    /** Position in the played item; for catch-up, from the start of the provider's stream. */
    private fun position(): Long {
        val ms = player?.timeMs ?: 0
        // For catch-up the stream's own time is added to where that stream starts: offset 60 000
        // and 30 000 played gives 90 000.
        return vod?.archive?.let { it.offsetMs + ms } ?: ms
    }

    /**
     * Catch-up length is the programme's span plus ARCHIVE_LEAD_MS; else the player's length; 0
     * without a player.
     */
    private fun length(): Long = vod?.archive?.item?.let { it.stop - it.start + ARCHIVE_LEAD_MS } ?: player?.lengthMs ?: 0

    /**
     * A catch-up stream restarts at the whole minute before the point asked for, so until it has
     * played past that point a step counts from there.
     */
    private fun seekBy(delta: Long) {
        val r = vod ?: return
        // aim is where in the show the current catch-up stream was asked to start; null for other
        // items.
        val aim = r.archive?.let { it.offsetMs + r.startMs }
        // Example: offset 60 000 and startMs 15 000 make aim 75 000, so +10 s while still
        // buffering goes to 85 000. Once playing, the later of position and aim is used.
        val from = if (aim == null) position() else if (state == PlayState.PLAYING) maxOf(position(), aim) else aim
        // Clamped to the item's span; a negative length counts as 0.
        seekTo((from + delta).coerceIn(0, length().coerceAtLeast(0)))
    }

    /** Catch-up streams are asked for again from the new position; the rest seek in place. */
    private fun seekTo(ms: Long) {
        val r = vod ?: return
        val ref = r.archive
        // A live cast never seeks.
        if (r.live) return
        // Catch-up is requested again through archiveAt from the new point; any other item seeks
        // in the running stream.
        if (ref == null) player?.seekTo(ms) else archiveAt(r, ref.streamId, ref.item, ms)
    }

    /** Catch-up of a programme: from ArchiveDialog (Home's tile, the channel menu) and the guide. */
    private fun playArchive(c: Channel, item: ArchiveItem) {
        // A channel without a streamId cannot offer catch-up, and nothing happens.
        val id = c.streamId ?: return
        val sub = c.name + "   ·   " + SimpleDateFormat("d. M.  HH:mm").format(Date(item.start))
        // Back returns to the tab the show was picked from, and it starts at the programme's
        // beginning; archiveAt supplies the address.
        archiveAt(VodRequest(item.title, sub, "", null, backTab = tab), id, item, 0)
    }

    /**
     * The provider's timeshift address of [item] from [fromMs] is asked off the EDT; [base] then
     * plays from it, its [ArchiveRef] saying where in the show the stream starts.
     */
    private fun archiveAt(base: VodRequest, streamId: String, item: ArchiveItem, fromMs: Long) {
        val api = model.vod ?: return
        // The network request runs through model.task, and its result is handled in the callback.
        model.task({ api.archiveUrlAt(streamId, item, fromMs) }) { r ->
            r.onSuccess { (url, offset) ->
                playVod(base.copy(url = url, startMs = fromMs - offset, archive = ArchiveRef(streamId, item, offset)))
            }.onFailure { it.printStackTrace(); state = PlayState.ERROR; showState() }
        }
    }

    /** A phone's Play: its media plays as a cast, live or not; adult media asks the PIN. */
    private fun playCast(m: CastMedia) {
        // A cast arriving while a film plays keeps that film's backTab, so Back still leads to the
        // same tab.
        val r = VodRequest(m.title, m.subtitle, m.url, null, m.startMs, vod?.backTab ?: tab, live = m.live, cast = true)
        // Adult media only plays after the PIN dialog's callback.
        if (m.adult) Pin.ask(this, model) { playVod(r) } else playVod(r)
    }

    /** Sending what plays to a TV stops it here. */
    private fun sendToTv() {
        // The dialog's second callback stops playback here once the TV has taken over.
        CastSendDialog(frame, model, ::castMedia) { stopPlayer() }.isVisible = true
    }

    /** What plays, as an item for a TV (null when nothing); catch-up is asked again at its position. */
    private fun castMedia(done: (CastMedia?) -> Unit) {
        val r = vod
        val c = playing
        val ref = r?.archive
        val api = model.vod
        when {
            // Catch-up is requested again at the current position, because the stream URL alone
            // only starts where it was asked for.
            r != null && ref != null && api != null -> {
                val pos = position()
                model.task({ api.archiveUrlAt(ref.streamId, ref.item, pos) }) { res ->
                    done(res.getOrNull()?.let { (url, offset) -> CastMedia(url, r.title, r.subtitle, false, pos - offset) })
                }
            }
            // A live cast is handed on at 0; anything else continues from position().
            r != null && ref == null -> done(CastMedia(r.url, r.title, r.subtitle, r.live, if (r.live) 0 else position()))
            // A live channel carries the current programme's title as its subtitle and its adult
            // flag.
            c != null -> done(CastMedia(c.streamUrl, c.name, model.epg.now(c)?.title, live = true, adult = c.adult))
            else -> done(null)
        }
    }

    // ---- menus and Home's tiles ------------------------------------------------

    private fun channelMenu(c: Channel) = JPopupMenu().apply {
        // The item's label toggles between adding and removing depending on the current favourite
        // state.
        item(if (model.isFavorite(c)) t.removeFavorite else t.addFavorite) { model.toggleFavorite(c) }
        if (model.activeGroup == FAVORITES) item(t.favEditTitle) { FavEditDialog(frame, model).isVisible = true }
        // Offered only for channels that have catch-up days, a streamId and the VOD api.
        if (hasArchive(c)) item(t.archive) { openArchive(c) }
        addSeparator()
        // Hiding asks the PIN first.
        item(t.hideChannel) { Pin.ask(this@MainPanel, model) { model.setChannelHidden(c, true) } }
        // Unlocking needs the PIN; locking goes through lock, which also warns when no parental
        // PIN exists.
        if (c.key in model.rules.lockedChannels) item(t.unlockChannel) { Pin.ask(this@MainPanel, model) { model.setChannelLocked(c, false) } }
        else item(t.lockChannel) { lock { model.setChannelLocked(c, true) } }
    }

    /** Provider groups only: Favourites, Recent and All are not the provider's to hide. */
    private fun groupMenu(g: String) = if (g == FAVORITES || g == RECENT || g == ALL) null else JPopupMenu().apply {
        // Hiding and unlocking a group ask the PIN, just as for channels.
        item(t.hideGroup) { Pin.ask(this@MainPanel, model) { model.setGroupHidden(g, true) } }
        if (g in model.rules.lockedGroups) item(t.unlockGroup) { Pin.ask(this@MainPanel, model) { model.setGroupLocked(g, false) } }
        else item(t.lockGroup) { lock { model.setGroupLocked(g, true) } }
    }

    /** A lock only holds once a parental PIN is set; without one the user is told so. */
    private fun lock(apply: () -> Unit) = Pin.ask(this, model) {
        apply()
        // The lock is applied either way; the message only follows when no parental PIN is set.
        if (!ParentalPin.isSet()) JOptionPane.showMessageDialog(frame, t.rulesLockNeedsPin, t.sectionParental, JOptionPane.INFORMATION_MESSAGE)
    }

    private fun JPopupMenu.item(text: String, action: () -> Unit) {
        // Each item gets the theme's 14 pt font and runs its action on click.
        add(JMenuItem(text).apply { font = Theme.font(14f); addActionListener { action() } })
    }

    /** Right-click selects the row under the mouse and opens its menu, when it has one. */
    private fun <T> popupOn(list: JList<T>, menu: (T) -> JPopupMenu?) = object : MouseAdapter() {
        // Both press and release are checked, because which one is the popup trigger depends on
        // the platform.
        override fun mousePressed(e: MouseEvent) = open(e)
        override fun mouseReleased(e: MouseEvent) = open(e)
        private fun open(e: MouseEvent) {
            if (!e.isPopupTrigger) return
            val i = rowAt(list, e) ?: return
            val m = menu(list.model.getElementAt(i)) ?: return
            // Only the channel list selects the row; selecting a group row would open that group.
            if (list === channelList) list.selectedIndex = i
            m.show(list, e.x, e.y)
        }
    }

    /** The row under the mouse, null for the space below the last one. */
    private fun rowAt(list: JList<*>, e: MouseEvent): Int? {
        val i = list.locationToIndex(e.point)
        // locationToIndex gives the nearest row even below the last one, so the cell bounds must
        // hold the point too.
        return i.takeIf { it >= 0 && list.getCellBounds(it, it)?.contains(e.point) == true }
    }

    /**
     * Catch-up needs days of archive, a stream id and the VOD api, all three.
     */
    private fun hasArchive(c: Channel) = c.archiveDays > 0 && c.streamId != null && model.vod != null

    private fun openArchive(c: Channel) {
        ArchiveDialog(frame, model, c) { item -> playArchive(c, item) }.isVisible = true
    }

    private fun pickArchiveChannel() {
        // Built from the All group, so every channel with catch-up is listed whatever group is
        // open.
        val list = model.channelsOf(ALL).filter(::hasArchive)
        if (list.isEmpty()) { JOptionPane.showMessageDialog(frame, t.noArchive, t.archive, JOptionPane.INFORMATION_MESSAGE); return }
        // The picked index maps straight back into list, which was built in the same order.
        PickDialog(frame, t.archiveChannels, list.map { it.name }, -1) { openArchive(list[it]) }.isVisible = true
    }

    private fun pickPlaylist() {
        val pls = model.playlists
        // With fewer than two playlists there is nothing to switch to, and the user is told so.
        if (pls.size < 2) { JOptionPane.showMessageDialog(frame, t.onlyOnePlaylist, t.changePlaylist, JOptionPane.INFORMATION_MESSAGE); return }
        PickDialog(frame, t.changePlaylist, pls.map { it.name }, model.plIndex) {
            // The app restarts only when selectPlaylist reports a change.
            if (model.selectPlaylist(it)) onRestart()
        }.isVisible = true
    }

    private fun askExit() {
        // Quits only on the first answer.
        if (ask(t.exitQuestion, t.exit, t.yes, t.no)) onQuit()
    }

    /** A question with two answers; true for the first. */
    private fun ask(text: String, title: String, yes: String, no: String): Boolean =
        JOptionPane.showOptionDialog(frame, text, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, arrayOf(yes, no), yes) == 0

    /**
     * Every 20 s: a programme the user asked to be reminded of offers to switch to its channel.
     * The model hands out each reminder once.
     */
    internal fun checkReminder() {
        // Waits while a question is open, off the main screen or while hidden; the due reminder
        // stays with the model until a later tick.
        if (reminding || model.screen != Screen.MAIN || !isShowing) return
        val r = model.takeDueReminder() ?: return
        reminding = true
        // Leaves fullscreen so the modal question can be seen.
        if (fullScreen) setFull(false)
        // Blocks until answered; the timer keeps firing meanwhile, which is why reminding is set
        // around it.
        val go = ask("${r.name}\n${time.format(Date(r.start))}  ${r.title}", t.reminderTitle, t.reminderSwitch, t.close)
        reminding = false
        // Declining, or a channel no longer known, ends here.
        val c = model.channelByKey(r.key)?.takeIf { go } ?: return
        // A locked channel plays only after the PIN.
        if (model.rules.isLocked(c)) Pin.ask(this, model) { playChannel(c) } else playChannel(c)
    }

    /**
     * A text-less button carrying only the icon; its tooltip is set by refreshTexts.
     */
    private fun iconButton(icon: Icon) = ArxButton("").apply { this.icon = icon }

    /** Thin bar of the played share; a click seeks there. */
    private inner class SeekBar : JComponent() {
        init {
            // 12 px tall; the width comes from the layout.
            preferredSize = Dimension(0, 12)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    // Seeks in proportion to the click: with width 400 and length 3 600 000, x =
                    // 100 goes to 900 000. A zero width or length ignores the click.
                    if (width > 0 && length() > 0) seekTo(length() * e.x.coerceIn(0, width) / width)
                }
            })
        }
        override fun paintComponent(g: Graphics) {
            val len = length()
            // The played share, clamped to 0..1 so catch-up positions past the span fill the bar
            // and no more.
            val frac = if (len > 0) (position().toDouble() / len).coerceIn(0.0, 1.0) else 0.0
            val g2 = Theme.aa(g.create())
            // A 4 px track centred vertically: dim white for the whole, cyan for the played part.
            val y = (height - 4) / 2
            g2.color = Color(255, 255, 255, 38); g2.fillRoundRect(0, y, width, 4, 4, 4)
            g2.color = Theme.cyan; g2.fillRoundRect(0, y, (width * frac).toInt(), 4, 4, 4)
            // Disposes the copy made by g.create, leaving the passed Graphics untouched.
            g2.dispose()
        }
    }
}
