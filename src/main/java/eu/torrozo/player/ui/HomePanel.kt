/*
 * Builds the home screen as one vertical BoxLayout body: a header with clock, a hero card, up to
 * four channel shortcuts, nine navigation tiles, a subscription bar, a row of newest movies and a
 * status line. The owner assigns the on* callbacks and calls refresh to pull data from AppModel.
 * The movie row is filled asynchronously by loadLatest, which drops results that arrive after the
 * VOD source has changed. Every resize recomputes one zoom factor s, which applyScale pushes into
 * sizes, fonts and gaps. The cards paint in unscaled coordinates. Arrow keys move focus between
 * the hero, the channel tiles, the grid and the movie row.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.ALL
import eu.torrozo.player.AppModel
import eu.torrozo.player.FAVORITES
import eu.torrozo.player.RECENT
import eu.torrozo.player.core.ALL_CATEGORY
import eu.torrozo.player.core.CatalogItem
import eu.torrozo.player.core.Channel
import eu.torrozo.player.core.VodCategory
import eu.torrozo.player.core.isAdultName
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Timer

/** Latest-added items, leaving out adult categories. */
fun latestOf(all: List<CatalogItem>, categories: List<VodCategory>, count: Int = LATEST_MOVIES): List<CatalogItem> {
    // Collects the ids of the categories that isAdultName flags; items in those categories are
    // dropped from the pool.
    val adult = categories.filter { isAdultName(it.name) }.map { it.id }.toSet()
    val pool = all.filter { it.category !in adult }
    val undated = pool.all { it.added == 0L }   // no timestamps at all: fall back to list order
    // When every item has added == 0, which includes an empty pool, the last count items are taken
    // and reversed, so the final listed item comes first. Otherwise the count largest added values
    // win. Example with count 15 and 40 undated items: items 40, 39, …, 26 are returned.
    return if (undated) pool.takeLast(count).reversed()
           else pool.sortedByDescending { it.added }.take(count)
}


/**
 * Columns of the navigation grid. The arrow-key handlers step by this much to move a row up or
 * down, and tiles[COLS] is the first tile of the second row.
 */
private const val COLS = 5
/**
 * Poster tile size in pixels at full scale; applyScale multiplies both values by s.
 */
private const val MOVIE_W = 102
private const val MOVIE_H = 150
/**
 * Default number of movies latestOf returns, and so the most posters the movie row shows.
 */
private const val LATEST_MOVIES = 15


/**
 * Uvodni obrazovka: hero karta, posledni kanaly, navigacni dlazdice, platnost predplatneho
 * a nejnovejsi filmy. Obsah se zoomuje podle vysky panelu.
 */
class HomePanel(private val model: AppModel, private val playChannel: (Channel) -> Unit) : JPanel(BorderLayout()) {

    /**
     * Read again on each access, so the label lambdas and painting pick up whatever translation
     * the model currently holds.
     */
    private val t get() = model.t

    private val playlistLabel = Theme.label("", 15f, color = Theme.muted)
    private val clock = Theme.label("", 22f, bold = true)

    internal val hero = HeroCard()
    private val recentTitle = Theme.label("", 15f, bold = true)
    /**
     * Two-by-two grid for the four recentTiles; refresh hides the tiles it has no channel for.
     */
    private val recentGrid = JPanel(GridLayout(2, 2, 10, 10))
    private val recentTiles = List(4) { ChannelTile() }

    /**
     * Rebuilt by showLatest. Index order matches the LEFT/RIGHT navigation along the movie row.
     */
    internal val movieTiles = ArrayList<MovieTile>()
    internal val movieStrip = JPanel(FlowLayout(FlowLayout.LEFT, 12, 0)).apply { isOpaque = false }
    /**
     * Scroll bars are off, so the row moves only through scrollRectToVisible when a poster gains
     * focus. It stays hidden until showLatest receives a non-empty list.
     */
    private val movieScroll = JScrollPane(movieStrip, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER).apply {
        isOpaque = false; viewport.isOpaque = false; border = null
        isVisible = false
    }
    /**
     * The vod instance whose movies are shown or loading. It is compared by identity, so each
     * source loads once and late results for a replaced source are dropped.
     */
    private var latestFor: Any? = null

    private val expiry = ExpiryBar()
    /**
     * A single space rather than empty text keeps the label one line tall.
     */
    private val info = Theme.label(" ", 13f, color = Theme.muted)

    /**
     * Navigation tiles in grid order; the arrow-key handlers index into this list.
     */
    internal val tiles = ArrayList<HomeTile>()

    /**
     * No-ops until the owner assigns them. The tile actions call them through lambdas that read
     * the property at click time, so assigning them after construction still takes effect.
     */
    var onLive: () -> Unit = {}
    var onMovies: () -> Unit = {}
    var onSeries: () -> Unit = {}
    var onArchive: () -> Unit = {}
    var onGuide: () -> Unit = {}
    var onSearch: () -> Unit = {}
    var onPlaylist: () -> Unit = {}
    var onSettings: () -> Unit = {}
    var onExit: () -> Unit = {}
    var onMovie: (CatalogItem) -> Unit = {}

    private val time = SimpleDateFormat("HH:mm")

    /** Globalni zoom celeho obsahu. */
    private var s = 1f
    /**
     * Assigned in init before the resize listener is added. applyScale reads all four, so it must
     * not run before init finishes.
     */
    private lateinit var body: JPanel
    private lateinit var topRow: JPanel
    private lateinit var tileRow: JPanel
    private lateinit var recentBox: JPanel

    /** Vsechny `Box.Filler` na obsahu spolu s jejich puvodnim (nezoomovanym) rozmerem. */
    private val gaps = ArrayList<Pair<Box.Filler, Int>>()

    /** Cast vysky panelu, kterou ma obsah po zoomu zaplnit. */
    private val targetFill = 0.75f

    /**
     * Scales a base pixel size by the zoom and rounds to the nearest pixel: at s = 0.85, d(18) =
     * 15.
     */
    private fun d(v: Int) = Math.round(v * s)

    /**
     * Records each strut with its unscaled height, so applyScale resizes it from the base value
     * instead of from an already scaled one.
     */
    private fun gap(h: Int) = (Box.createVerticalStrut(h) as Box.Filler).also { gaps.add(it to h) }

    /**
     * Dopocita zoom `s` tak, aby obsah po `expiry` zaplnil `targetFill` vysky panelu.
     * Druhy pruchod odhad zpresni, protoze vyska neroste se zoomem presne linearne.
     */
    private fun rescale() {
        // A panel that has not been laid out has no height to fit yet, so s is left unchanged.
        if (height <= 0) return
        val target = height * targetFill
        s = 1f
        applyScale() // nejdriv plna velikost -> prirozena vyska
        // Example: a height of 800 gives a target of 600. If the content is 700 px tall at full
        // size, s becomes about 0.857. If that yields 610 px, the second pass multiplies s by
        // 600/610, giving about 0.843.
        s = target / contentHeight()
        applyScale() // prvni odhad
        s *= target / contentHeight()
        applyScale()
        revalidate(); repaint()
    }

    /** Vyska obsahu od horniho okraje po `expiry` vcetne. */
    private fun contentHeight(): Float {
        // Starts from the top inset because the border is part of the height that must fit.
        var h = insets.top
        for (c in body.components) {
            h += c.preferredSize.height
            if (c === expiry) break // filmy a `info` pod nim se nepocitaji
        }
        // At least 1, so rescale never divides by zero.
        return h.toFloat().coerceAtLeast(1f)
    }

    private fun applyScale() {
        // Every size is computed from a fixed base value times s. Repeated calls with the same s
        // give the same layout, and zoom changes never compound.
        border = BorderFactory.createEmptyBorder(d(18), d(40), d(18), d(40))

        // deriveFont keeps each label's family and style and replaces only the size. The base
        // sizes match the ones given when the labels are created.
        playlistLabel.font = playlistLabel.font.deriveFont(15f * s)
        clock.font = clock.font.deriveFont(22f * s)
        recentTitle.font = recentTitle.font.deriveFont(15f * s)
        info.font = info.font.deriveFont(13f * s)

        // Minimum and preferred heights are equal and the width is unbounded, so BoxLayout keeps
        // each gap at its scaled height.
        for ((strut, h) in gaps) strut.changeShape(Dimension(0, d(h)), Dimension(0, d(h)), Dimension(Short.MAX_VALUE.toInt(), d(h)))

        // This preferred height also bounds the channel tiles, because the inner GridLayout splits
        // the space among them.
        topRow.preferredSize = Dimension(0, d(190))
        (topRow.layout as GridLayout).hgap = d(18)
        (recentGrid.layout as GridLayout).let { it.hgap = d(10); it.vgap = d(10) }
        (recentBox.layout as BorderLayout).vgap = d(8)
        (tileRow.layout as GridLayout).let { it.hgap = d(18); it.vgap = d(18) }

        // Navigation tiles ask for 200 x 150 at full scale. Card painting divides by s again, so
        // they still draw in those base coordinates.
        tiles.forEach { it.preferredSize = Dimension(d(200), d(150)) }
        expiry.apply {
            preferredSize = Dimension(0, d(44))
            maximumSize = Dimension(Int.MAX_VALUE, d(44))
        }
        // Poster tiles and the scroll pane share the scaled poster height; the extra 8 px on the
        // pane are not scaled.
        movieTiles.forEach { it.preferredSize = Dimension(d(MOVIE_W), d(MOVIE_H)) }
        (movieStrip.layout as FlowLayout).hgap = d(12)
        movieScroll.preferredSize = Dimension(0, d(MOVIE_H) + 8)
        movieScroll.maximumSize = Dimension(Int.MAX_VALUE, d(MOVIE_H) + 8)

        (listOf(tileRow, topRow, recentGrid, recentBox, expiry, body)).forEach { it.invalidate() }

        // The containers are invalidated so that the revalidate in rescale or showLatest lays them
        // out again from the new preferred sizes.
        movieStrip.invalidate(); movieScroll.invalidate()
    }

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(18, 40, 18, 40)

        // Header row with the logo on the left and the playlist name and clock on the right.
        val row = JPanel(BorderLayout()).apply { isOpaque = false }
        row.add(logo(30f), BorderLayout.WEST)
        row.add(JPanel(FlowLayout(FlowLayout.RIGHT, 20, 0)).apply {
            isOpaque = false
            add(playlistLabel); add(clock)
        }, BorderLayout.EAST)

        recentGrid.isOpaque = false
        recentTiles.forEach { recentGrid.add(it) }
        recentBox = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(recentTitle, BorderLayout.NORTH)
            add(recentGrid, BorderLayout.CENTER)
        }

        // The hero card and the channel box split this row into two equal columns.
        topRow = JPanel(GridLayout(1, 2, 18, 0)).apply {
            isOpaque = false
            preferredSize = Dimension(0, 190)
            add(hero); add(recentBox)
        }

        // navigacni dlazdice ve dvou radach po peti
        val actions = listOf(
            Triple({ t.live }, Icons.play(52), { onLive() }),
            Triple({ t.guide }, Icons.guide(52), { onGuide() }),
            Triple({ t.movies }, Icons.film(52), { onMovies() }),
            Triple({ t.series }, Icons.list(52), { onSeries() }),
            Triple({ t.archive }, Icons.calendar(52), { onArchive() }),
            Triple({ t.searchShort }, Icons.search(52).also { it.color = Theme.text }, { onSearch() }),
            Triple({ t.changePlaylist }, Icons.user(52), { onPlaylist() }),
            Triple({ t.settings }, Icons.gear(52), { onSettings() }),
            Triple({ t.exit }, Icons.exit(52), { onExit() })
        )
        // Nine tiles in a 2 x COLS grid: five in the first row, four in the second.
        tileRow = JPanel(GridLayout(2, COLS, 18, 18)).apply { isOpaque = false }
        actions.forEachIndexed { i, (label, icon, action) ->
            val tile = HomeTile(label, icon, action)
            tiles.add(tile); tileRow.add(tile)
            // RIGHT and LEFT step by one, and no tile exists past either end, so focus stays
            // there. UP from the first row goes to the hero. DOWN from tiles 0–3 goes to the tile
            // below, from tile 4 to the last tile (8), and from tiles 5–8 to the first poster.
            // Enter and Space are handled by Card.
            tile.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    val next = when (e.keyCode) {
                        KeyEvent.VK_RIGHT -> i + 1
                        KeyEvent.VK_LEFT -> i - 1
                        KeyEvent.VK_UP -> if (i < COLS) -1 else i - COLS
                        KeyEvent.VK_DOWN -> if (i + COLS < actions.size) i + COLS else if (i >= COLS) -2 else actions.size - 1
                        else -> return
                    }
                    // -1 and -2 mark the hero and the movie row rather than grid indexes.
                    when (next) {
                        -1 -> hero.requestFocusInWindow()
                        -2 -> movieTiles.firstOrNull()?.requestFocusInWindow() // radek filmu, ne mrizka sekci
                        else -> tiles.getOrNull(next)?.requestFocusInWindow()
                    }
                }
            })
        }
        // DOWN goes to the first navigation tile and RIGHT to the first visible channel tile. When
        // all channel tiles are hidden, RIGHT does nothing.
        hero.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_DOWN) tiles.first().requestFocusInWindow()
                if (e.keyCode == KeyEvent.VK_RIGHT) { recentTiles.firstOrNull { it.isVisible }?.requestFocusInWindow(); return }
            }
        })

        // Order matters: contentHeight sums the children up to expiry, so only the header, top
        // row, tile grid and the gaps between them are fitted to targetFill.
        body = JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(row); add(gap(16)); add(topRow); add(gap(22)); add(tileRow); add(gap(22)); add(expiry); add(gap(14)); add(movieScroll); add(gap(10)); add(info)
            // BoxLayout aligns children by alignmentX, so giving every child the same value keeps
            // them flush left.
            components.forEach { (it as JComponent).alignmentX = LEFT_ALIGNMENT }
        }
        // In NORTH the body keeps its preferred height instead of stretching to fill the panel.
        add(body, BorderLayout.NORTH)

        // hodiny, kazdou sekundu
        Timer(1000) { clock.text = time.format(Date()) }.start()
        Timer(30_000) { hero.repaint() }.start() // progress bar refresh
        // Each resize refits the zoom to the new panel height.
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = rescale()
        })
    }

    /**
     * The last navigation or movie tile that was clicked. The hero and channel tiles reset it to
     * null, so focusDefault then falls back to the hero.
     */
    private var lastTile: Card? = null

    /** Nejnovejsi filmy z VOD, nacitane na pozadi; pro tentyz `vod` jen jednou. */
    private fun loadLatest() {
        val api = model.vod
        // Without a VOD source the row is cleared and hidden. latestFor is reset so that a source
        // appearing later gets loaded.
        if (api == null) {
            latestFor = null; showLatest(emptyList()); return
        }
        // This source has already loaded or is still loading.
        if (latestFor === api) return
        latestFor = api
        // The callback receives a Kotlin Result. Both branches first check that latestFor is still
        // this api, so a result for a replaced source is ignored. Clearing latestFor on failure
        // lets the next refresh try again.
        model.task({ latestOf(api.movies(ALL_CATEGORY), api.movieCategories()) }) { result ->
            result.onSuccess { if (latestFor === api) showLatest(it) }
                .onFailure { if (latestFor === api) latestFor = null }
        }
    }

    private fun showLatest(list: List<CatalogItem>) {
        // Old tiles are removed before rebuilding, so the index each key listener captures matches
        // its position in movieTiles.
        movieStrip.removeAll(); movieTiles.clear()
        list.forEachIndexed { index, item ->
            val tile = MovieTile(item)
            // Each tile captures its own index. LEFT and RIGHT stop at the ends of the row because
            // getOrNull returns null there.
            tile.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    when (e.keyCode) {
                        KeyEvent.VK_RIGHT -> movieTiles.getOrNull(index + 1)?.requestFocusInWindow()
                        KeyEvent.VK_LEFT -> movieTiles.getOrNull(index - 1)?.requestFocusInWindow()
                        KeyEvent.VK_UP -> tiles.getOrNull(COLS)?.requestFocusInWindow() // prvni dlazdice druheho radku
                    }
                }
            })
            movieTiles.add(tile); movieStrip.add(tile)
        }
        // Hidden when empty, so the row takes no space in the body.
        movieScroll.isVisible = list.isNotEmpty()
        // New tiles start at full-scale size; applyScale brings them to the current zoom.
        applyScale()
        revalidate(); repaint()
    }

    /**
     * Call after model data changes. It starts the movie load when needed, then updates the
     * header, hero, channel shortcuts and status line and repaints them.
     */
    fun refresh() {
        loadLatest()
        playlistLabel.text = model.playlist?.name ?: ""

        // hero karta na pokracovani - sledovany kanal , jinak prvni dostupny
        val lastKey = model.lastChannelName
        // Looks up the last watched channel by key in the full list. If it is gone, the hero shows
        // the first channel and continuing stays false.
        val last = lastKey?.let { key -> model.channelsOf(ALL).find { it.key == key } }
        hero.channel = last ?: model.channelsOf(ALL).firstOrNull()
        hero.continuing = last != null
        hero.repaint()

        // poslednich 4 kanalu ( bez kanalu z hero karty )
        val recents = model.channelsOf(RECENT).filter { it.key != last?.key }.take(4)
        val favs = model.channelsOf(FAVORITES)
        // Fallback order: recent channels (without the hero's channel), else up to four
        // favourites, else the first four channels. The section title follows whichever list is
        // chosen.
        val (title, shown) = when {
            recents.isNotEmpty() -> t.recentlyWatched to recents
            favs.isNotEmpty() -> t.favoriteChannels to favs.take(4)
            else -> t.channels to model.channelsOf(ALL).take(4)
        }
        recentTitle.text = title
        // Tiles beyond the chosen list get a null channel and are hidden, which also takes them
        // out of the hero's RIGHT-key target.
        recentTiles.forEachIndexed { i, tile -> tile.channel = shown.getOrNull(i); tile.isVisible = tile.channel != null; tile.repaint() }
        // Jen prekreslit, layout se nemeni.
        tiles.forEach { it.repaint() }

        // chyba nacitani kanalu a zprava portalu na jednom radku
        val err = model.channelError?.replace('\n', ' '); listOfNotNull(err, model.portalMessage).joinToString("  ·  ").let { info.text = it.ifEmpty { " " } }
        // The subscription bar reads model.account when it paints, so a repaint is enough to show
        // new account data.
        expiry.repaint()
    }

    fun focusDefault() {
        (lastTile ?: hero).requestFocusInWindow()   // posledni pouzita dlazdice, jinak hero karta
    }

    /**
     * Base class for every focusable tile. It tracks hover, repaints on focus changes, and calls
     * click on an enabled mouse click or on Enter/Space. paintComponent scales the graphics by s,
     * and w and h are the real size divided by s, so subclasses paint in base coordinates: at s =
     * 0.85, a card 170 px wide paints as 200 wide.
     */
    internal abstract inner class Card(private val radius: Int = 18) : JComponent() {
        protected var hover = false
        /**
         * Mouse hover and keyboard focus look the same.
         */
        protected val active get() = hover || isFocusOwner
        protected val w get() = Math.round(width / s)
        protected val h get() = Math.round(height / s)
        init {
            isFocusable = true
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
                override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
                override fun mouseClicked(e: MouseEvent) { if (isEnabled) click() }
            })
            addFocusListener(object : FocusAdapter() {
                override fun focusGained(e: FocusEvent) = repaint()
                override fun focusLost(e: FocusEvent) = repaint()
            })
            addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) click()
                }
            })
        }
        abstract fun click()
        abstract fun paintContent(g: Graphics2D)
        override fun paintComponent(g: Graphics) {
            val g2 = Theme.aa(g.create()); g2.scale(s.toDouble(), s.toDouble())
            g2.color = if (active) Theme.cardSelected else Theme.card
            // Inset by 2 px so the 3 px border stroke stays inside the component.
            g2.fillRoundRect(2, 2, w - 4, h - 4, radius, radius)
            // border zvyrazneny pouze pokud active / vybrana
            if (active) {
                // The gradient runs horizontally across the card's base width.
                g2.paint = GradientPaint(0f, 0f, Theme.violet, w.toFloat(), 0f, Theme.cyan)
                g2.stroke = BasicStroke(3f)
                g2.drawRoundRect(2, 2, w - 5, h - 5, radius, radius)
            }
            paintContent(g2); g2.dispose()
        }
    }

    /** Navigacni dlazdice v mrizce sekci. */
    internal inner class HomeTile(val label: () -> String, val icon: VectorIcon, private val action: () -> Unit) : Card(16) {
        init { preferredSize = Dimension(200, 150) }
        override fun click() { lastTile = this; action() }
        override fun paintContent(g: Graphics2D) {
            icon.color = if (active) Theme.cyan else Theme.text
            icon.paintIcon(this, g, (w - icon.iconWidth) / 2, h / 2 - icon.iconHeight + 4)
            g.font = Theme.font(18f); g.color = Theme.text
            val text = Theme.ellipsize(g, label(), w - 20)
            g.drawString(text, (w - g.fontMetrics.stringWidth(text)) / 2, h / 2 + 38)
        }
    }

    internal inner class MovieTile(val item: CatalogItem) : Card(12) {
        init {
            preferredSize = Dimension(MOVIE_W, MOVIE_H) // ~2:3
            // fokus posune pas filmu tak, aby byl plakat videt
            addFocusListener(object : FocusAdapter() {
                override fun focusGained(e: FocusEvent) = movieStrip.scrollRectToVisible(bounds)
            })
        }
        override fun click() { lastTile = this; onMovie(item) }
        override fun paintContent(g: Graphics2D) {
            // Asks Images for the poster at the card's real pixel size. Size is part of the cache
            // key, so each zoom level loads separately, and the repaint callback draws the poster
            // once it is ready. The image is drawn in base coordinates with a 5 px margin. Until
            // it arrives, or if it fails to load, the title is shown instead.
            val img = Images.get(item.poster, width, height) { repaint() }
            if (img != null) g.drawImage(img, 5, 5, w - 10, h - 10, null)
            else { g.font = Theme.font(13f); g.color = Theme.muted; g.drawString(Theme.ellipsize(g, item.name, w - 16), 8, h / 2) }
        }
    }

    internal inner class HeroCard : Card(20) {
        var channel: Channel? = null
        var continuing = false
        /**
         * Clears lastTile so focusDefault returns to the hero; does nothing when no channel is
         * set.
         */
        override fun click() { lastTile = null; channel?.let { playChannel(it) } }
        override fun paintContent(g: Graphics2D) {
            // Text is laid out top-down, moving a running baseline y.
            val x = 22; var y = 32
            g.font = Theme.font(12f, true); g.color = Theme.cyan
            g.drawString(if (continuing) t.continueCaps else t.liveCaps, x, y); y += 34
            val ch = channel
            if (ch == null) {
                g.font = Theme.font(17f); g.color = Theme.muted
                // With no channel, only the loading or empty text is shown; the programme and the
                // watch button are skipped.
                g.drawString(if (model.loadingChannels) t.loadingChannels else t.noChannels, x, y)
                return
            }
            g.font = Theme.font(26f, bold = true); g.color = Theme.text
            g.drawString(Theme.ellipsize(g, ch.name, w - 2 * x), x, y); y += 26
            // When the EPG has a current programme for the channel, its times, title, progress bar
            // and description are drawn.
            val now = model.epg.now(ch)
            if (now != null) {
                g.font = Theme.font(15f)
                g.drawString(Theme.ellipsize(g, "${time.format(Date(now.start))} – ${time.format(Date(now.stop))}  ${now.title}", w - 2 * x), x, y); y += 10
                // Elapsed share of the programme, clamped to 0..1. A slot from 20:00 to 21:00
                // gives 0.25 at 20:15. The length is at least 1 ms, so a zero-length slot cannot
                // divide by zero. The 30 s timer keeps the bar moving.
                val frac = ((System.currentTimeMillis() - now.start).toDouble() / (now.stop - now.start).coerceAtLeast(1)).coerceIn(0.0, 1.0)
                g.color = Color(255, 255, 255, 38); g.fillRoundRect(x, y, w - 2 * x, 4, 4, 4)
                g.color = Theme.cyan; g.fillRoundRect(x, y, ((w - 2 * x) * frac).toInt(), 4, 4, 4); y += 22
                now.desc?.let { g.font = Theme.font(12f); g.color = Theme.muted; g.drawString(Theme.ellipsize(g, it, w - 2 * x), x, y) }
            }
            // tlacitko "sledovat ted", zvyraznene kdyz je karta aktivni
            g.font = Theme.font(15f, true)
            val label = t.watchNow
            // Button width is the label width plus room for the icon and padding; the button sits
            // 50 px above the card's bottom.
            val bw = g.fontMetrics.stringWidth(label) + 52; val by = h - 50
            g.color = if (active) Theme.violet else Color(255, 255, 255, 30); g.fillRoundRect(x, by, bw, 34, 12, 12)
            val ic = Icons.play(18).also { it.color = Theme.text }; ic.paintIcon(this, g, x + 12, by + 8)
            g.color = Theme.text; g.drawString(label, x + 38, by + 22)
        }
    }

    /** Pruh s platnosti predplatneho; pred koncem nebo po expiraci je zvyrazneny. */
    private inner class ExpiryBar : JComponent() {
        init {
            preferredSize = Dimension(0, 44)
            maximumSize = Dimension(Int.MAX_VALUE, 44)
        }
        override fun paintComponent(g: Graphics) {
            // Without an account the bar paints nothing.
            val acc = model.account ?: return
            val g2 = Theme.aa(g.create()); g2.scale(s.toDouble(), s.toDouble())
            val w = Math.round(width / s); val h = Math.round(height / s)
            val now = System.currentTimeMillis()
            val exp = acc.expiresAt
            // A null expiry means there is no end date; otherwise ms is the time left.
            val ms = exp?.let { it - now }
            val expired = ms != null && ms <= 0
            // "Soon" means under seven days left but not yet expired.
            val soon = ms != null && !expired && ms < 7 * 24 * 3600_000L
            val fmt = java.text.SimpleDateFormat("d. M. yyyy")
            // Days left, rounded up: 1.5 days of milliseconds gives 2, and exactly one day gives
            // 1. It is 0 when there is no expiry.
            val days = ms?.let { (it + 86_399_999) / 86_400_000 } ?: 0L
            val text = when {
                exp == null -> t.subUnlimited
                expired -> t.subExpired(fmt.format(java.util.Date(exp)))
                soon -> t.subSoon(fmt.format(java.util.Date(exp)), days)
                else -> t.subValid(fmt.format(java.util.Date(exp)), days)
            }
            // podklad, pri blizici se expiraci v barve upozorneni
            val accent = when {
                expired -> Theme.danger
                soon -> Color(0xE0A030)
                else -> Theme.muted
            }
            val isUrgent = expired || soon
            // Urgent states get a faint tint of the accent colour; otherwise the bar uses the card
            // colour, partly transparent.
            g2.color = if (isUrgent) Color(accent.red, accent.green, accent.blue, 40) else Color(Theme.card.red, Theme.card.green, Theme.card.blue, 160)
            g2.fillRoundRect(0, 0, w - 1, h - 1, 12, 12)
            if (isUrgent) {
                g2.color = accent; g2.stroke = BasicStroke(2f)
                g2.drawRoundRect(1, 1, w - 3, h - 3, 12, 12)
            }
            // calendar ikona vlevo
            val ic = Icons.calendar(20).also { it.color = accent }
            ic.paintIcon(this, g2, 16, (h - 20) / 2)
            // text
            g2.font = Theme.font(if (isUrgent) 16f else 15f, bold = isUrgent)
            g2.color = if (isUrgent) accent else Theme.text
            val shown = Theme.ellipsize(g2, text, w - 70)
            g2.drawString(shown, 48, h / 2 + 6)
            g2.dispose()
        }
    }

    private inner class ChannelTile : Card(12) {
        var channel: Channel? = null
        override fun click() { lastTile = null; channel?.let { playChannel(it) } }
        override fun paintContent(g: Graphics2D) {
            val ch = channel ?: return
            g.font = Theme.font(16f, bold = true); g.color = Theme.text
            g.drawString(Theme.ellipsize(g, ch.name, w - 28), 16, h / 2 + 6)
        }
    }
}
