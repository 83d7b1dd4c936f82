/*
 * Movie or series browser: a category list on the left, and on the right a card stack that
 * switches between a searchable, sortable poster grid, a message and a detail view. activate must
 * be called whenever the panel is shown. It loads categories once per XtreamVod instance, and on
 * later calls only syncs the continue-watching row and progress. Choosing a category or searching
 * runs model.task, caches the resulting items by category id and passes them to showItems, which
 * sorts, filters and fills the grid. Counters discard results from superseded requests, both here
 * and in the inner DetailView, which builds play buttons that send a VodRequest to play.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.ALL_CATEGORY
import eu.torrozo.player.core.CONTINUE_CATEGORY
import eu.torrozo.player.core.CatalogItem
import eu.torrozo.player.core.Episode
import eu.torrozo.player.core.SeriesInfo
import eu.torrozo.player.core.VodCategory
import eu.torrozo.player.core.XtreamVod
import eu.torrozo.player.core.isAdultName

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.GridBagLayout
import java.awt.Rectangle
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.plaf.basic.BasicComboBoxUI

/** The player's subtitle of an episode, e.g. "S1 E2  ·  Title". */
fun episodeSubtitle(ep: Episode): String =
    "S${ep.season} E${ep.number}" + if (ep.title.isNotBlank()) "  ·  ${ep.title}" else ""

/**
 * Formats milliseconds as m:ss, or as h:mm:ss from one hour up. For example, 3725000 ms is 3725 s,
 * giving 1:02:05, and 65000 ms gives 1:05. Minutes are not padded in the short form.
 */
fun msText(ms: Long): String {
    // Integer division truncates and negatives clamp to zero, so 1999 ms shows 0:01 and -5000 ms
    // shows 0:00.
    val total = (ms / 1000).coerceAtLeast(0)
    return if (total >= 3600) {
        "%d:%02d:%02d".format(total / 3600, total % 3600 / 60, total % 60)
    } else {
        "%d:%02d".format(total / 60, total % 60)
    }
}

/**
 * Restyles a combo box in place. It replaces the UI delegate with one that has a flat chevron
 * arrow button and a card-coloured value area, and it replaces the renderer with padded rows
 * highlighted in violet. Used for the sort box and the season box.
 */
fun <T> styleCombo(box: JComboBox<T>) {
    box.font = Theme.font(14f)
    box.background = Theme.card
    box.foreground = Theme.text
    box.border = BorderFactory.createLineBorder(Theme.cardSelected, 1)
    box.ui = object : BasicComboBoxUI() {
        override fun createArrowButton(): JButton = JButton(Icons.chevronDown()).apply {
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            border = BorderFactory.createEmptyBorder(0, 8, 0, 8)
        }

        // Fills the value area with cardSelected while focused and card otherwise, instead of the
        // default selection highlight.
        override fun paintCurrentValueBackground(g: Graphics, bounds: Rectangle, hasFocus: Boolean) {
            g.color = if (hasFocus) Theme.cardSelected else Theme.card
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height)
        }
    }
    box.renderer = object : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            list: JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean,
        ): Component {
            // The super call sets the text from the value; the lines after it then override its
            // colours and border.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            background = if (isSelected) Theme.violet else Theme.card
            foreground = Theme.text
            border = BorderFactory.createEmptyBorder(6, 10, 6, 10)
            return this
        }
    }
}


/** Filmy/seriály — společný panel kategorie + plakátová mřížka + detail. */
class VodPanel(
    private val model: AppModel,
    private val kind: Tab,
    private val play: (VodRequest) -> Unit,
) : JPanel(BorderLayout(14, 0)) {

    private val t get() = model.t
    /**
     * Fixed at construction. It picks the movie or series side for every API call, progress key
     * prefix and history list; any Tab other than MOVIES is treated as series.
     */
    private val isMovies = kind == Tab.MOVIES

    // levý sloupec — kategorie
    private val catModel = DefaultListModel<VodCategory>()
    private val catList = tileList(JList(catModel))
    private val catTitle = Theme.label("", size = 13f, bold = true, color = Theme.muted)
    private val left = RoundPanel(Theme.panel)

    // pravá část
    private val search = HintField("").apply { preferredSize = Dimension(360, 40) }
    /**
     * Three placeholder items that refreshTexts replaces with the real labels. showItems reads the
     * index: 0 is latest, 1 is rating, 2 is A–Z.
     */
    private val sortBox = JComboBox<String>(arrayOf("", "", ""))
    private val gridModel = DefaultListModel<CatalogItem>()
    private val grid = tileList(JList(gridModel))
    private val message = Theme.label("", size = 16f, color = Theme.muted)
    private val cards = CardLayout()
    private val content = JPanel(cards).apply { isOpaque = false }
    private val center = RoundPanel(Theme.panel)
    private val detail = DetailView()

    /**
     * Maps a category id to its items after adult filtering; ALL_CATEGORY also serves search. It
     * never holds CONTINUE_CATEGORY and is cleared only when a different XtreamVod is loaded.
     */
    private val cache = HashMap<String, List<CatalogItem>>()
    private var categories: List<VodCategory> = emptyList()
    /**
     * Empty when adult content was allowed at load time. Otherwise it is used both to drop
     * categories and to drop items of those categories.
     */
    private var adultIds: Set<String> = emptySet()
    /**
     * Compared by identity (===), so a new XtreamVod instance forces a full reload.
     */
    private var loadedFor: Any? = null      // která XtreamVod je načtená
    /**
     * The last unsorted list given to showItems, so a sort change can redo the grid.
     */
    private var current: List<CatalogItem> = emptyList()
    // zrušení: každý nový požadavek kategorie/hledání inkrementuje token a výsledek
    // starší úlohy se tiše zahodí
    private var token = 0
    /**
     * Suppresses the sortBox action listener while refreshTexts rebuilds its items.
     */
    private var updatingSort = false
    /**
     * Suppresses openCategory while fillCategories restores a kept selection.
     */
    private var fillingCategories = false
    // zobrazená řada drží vlastní pořadí (historie) — řazení z comboboxu se nepoužije
    private var keepOrder = false
    // detail otevřený zvenku přes showItem — zpět nevede do mřížky
    private var detailFromHome = false

    init {
        isOpaque = false

        // --- kategorie ---
        catList.cellRenderer = TileRenderer(
            titleOf = { it.name },
            // počet jen z cache (bez dotahování celé řady)
            countOf = { if (it.id == CONTINUE_CATEGORY) null
                      else cache[it.id]?.size?.toString() },
        )
        catList.fixedCellHeight = 48
        // Reacts only to the final selection change. Clearing the model leaves no selection, so
        // selectedValue is null and nothing opens.
        catList.addListSelectionListener {
            if (!it.valueIsAdjusting && !fillingCategories)
                catList.selectedValue?.let(::openCategory)
        }
        left.layout = BorderLayout()
        catTitle.border = BorderFactory.createEmptyBorder(12, 18, 4, 0)
        left.add(catTitle, BorderLayout.NORTH)
        val ls = JScrollPane(catList); Theme.styleScroll(ls)
        left.add(ls, BorderLayout.CENTER)
        // A height of 0 is ignored by BorderLayout.WEST, which stretches the column vertically;
        // only the 270 width matters.
        left.preferredSize = Dimension(270, 0)

        // --- plakátová mřížka ---
        grid.layoutOrientation = JList.HORIZONTAL_WRAP
        // With HORIZONTAL_WRAP, -1 makes the row length follow the viewport width, so posters
        // reflow when the panel is resized.
        grid.visibleRowCount = -1
        grid.fixedCellWidth = POSTER_CELL_W
        grid.fixedCellHeight = POSTER_CELL_H
        // Progress keys are "m." or "s." plus the item id; fillMovieButtons reads resume positions
        // under the same "m." key.
        grid.cellRenderer = PosterRenderer { model.progressOf(if (isMovies) "m.${it.id}" else "s.${it.id}") }
        grid.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // jen levý klik otevírá detail
                if (!SwingUtilities.isLeftMouseButton(e)) return
                val idx = grid.locationToIndex(e.point)
                // Uses the same bounds check as the hover tracking, so clicks in empty space below
                // the posters are ignored.
                if (idx >= 0 && grid.getCellBounds(idx, idx)?.contains(e.point) == true)
                    openDetail(gridModel[idx])
            }
        })
        grid.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER) grid.selectedValue?.let(::openDetail)
            }
        })

        // Every edit fires onSearch, including the programmatic clear in openCategory.
        search.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = onSearch()
            override fun removeUpdate(e: DocumentEvent) = onSearch()
            override fun changedUpdate(e: DocumentEvent) = onSearch()
        })
        styleCombo(sortBox)
        sortBox.preferredSize = Dimension(170, 40)
        // Re-renders the current list with its keepOrder flag, so a history list still ignores the
        // chosen sort.
        sortBox.addActionListener { if (!updatingSort) showItems(current, keepOrder) }

        val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 10, 10)).apply {
            isOpaque = false; add(search); add(sortBox)
        }
        val gridPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(toolbar, BorderLayout.NORTH)
            val gs = JScrollPane(grid); Theme.styleScroll(gs)
            gs.verticalScrollBar.unitIncrement = 40
            add(gs, BorderLayout.CENTER)
        }
        // These card names are the ones later passed to cards.show.
        content.add(gridPanel, "grid")
        content.add(JPanel(GridBagLayout()).apply { isOpaque = false; add(message) }, "message")
        content.add(detail, "detail")

        center.layout = BorderLayout()
        center.border = BorderFactory.createEmptyBorder(4, 6, 6, 6)
        center.add(content, BorderLayout.CENTER)

        add(left, BorderLayout.WEST)
        add(center, BorderLayout.CENTER)
    }

    /**
     * Refreshes the panel's texts on every activate.
     */
    private fun refreshTexts() {
        catTitle.text = t.categories.uppercase()
        search.hint = t.searchVod
        // položky řazení se přepisují jen při změně textů, jinak zůstanou i s výběrem
        val wanted = listOf(t.sortLatest, t.sortRating, t.sortAz)
        // On the first call the items are three empty strings, so they never match and are always
        // rebuilt.
        if ((0 until sortBox.itemCount).map { sortBox.getItemAt(it) } != wanted) {
            updatingSort = true                      // přestavba comboboxu nemá přeřadit mřížku
            // selectedIndex is -1 when nothing is selected, so it is clamped to 0 before being
            // restored after the rebuild.
            val sel = sortBox.selectedIndex.coerceAtLeast(0)
            sortBox.removeAllItems(); wanted.forEach(sortBox::addItem)
            sortBox.selectedIndex = sel
            updatingSort = false
        }
    }

    /**
     * Must run each time the panel is shown; only the first call for a given API loads data.
     */
    fun activate() {
        refreshTexts()
        val api = model.vod
        // Without an API only a message is shown, and loadedFor is left unchanged.
        if (api == null) { showMessage(t.onlyXtream); return }
        if (loadedFor === api) {
            // přibyla/zmizela položka „Pokračování"? přestaví seznam kategorií
            // se zachováním výběru i otevřeného detailu. Cache zůstává.
            val hasCont = catModel.size > 0 && catModel[0].id == CONTINUE_CATEGORY
            val need = model.history(if (isMovies) "m" else "s").isNotEmpty()
            // Rebuilds only once categories have loaded. While the first load is still pending,
            // its own fillCategories call will add the row.
            if (hasCont != need && categories.isNotEmpty()) {
                val prevSel = catList.selectedValue?.id      // výběr podle id, ne podle řádku
                // Captured before rebuilding, because a rebuild that opens row 0 switches to the
                // grid card; the next line restores the detail.
                val showDetail = detail.isVisible
                fillCategories(prevSel)
                if (showDetail) cards.show(content, "detail")
            }
            // otevřené „Pokračování" se načte znovu — historie se mohla změnit
            else if (catList.selectedValue?.id == CONTINUE_CATEGORY && !detail.isVisible)
                openCategory(catList.selectedValue ?: return)
            // překresli průběh v mřížce i v seznamu
            grid.repaint(); catList.repaint()
            // Rebuilds the resume buttons, which depend on positions saved since the detail was
            // opened.
            detail.refreshProgress()
            return
        }
        // Set before the request, so a repeated activate during loading takes the already-loaded
        // branch instead of starting a second load. Failure resets it to null so the next activate
        // retries.
        loadedFor = api
        cache.clear()
        showMessage(t.loadingCatalog)
        model.task({ if (isMovies) api.movieCategories() else api.seriesCategories() }) { r ->
            r.onSuccess { all ->
                adultIds = if (model.showAdult) emptySet()
                else all.filter { isAdultName(it.name) }.map { it.id }.toSet()
                categories = all.filter { it.id !in adultIds }
                // Called without keep, so row 0 is selected and opened: continue watching when
                // history exists, otherwise All.
                fillCategories()
            }
            r.onFailure { showMessage(t.loadError(it.message ?: it.javaClass.simpleName)); loadedFor = null }
        }
    }

    /**
     * Rows appear in a fixed order: an optional continue-watching row, the All row, then the
     * loaded categories.
     */
    private fun fillCategories(keep: String? = null) {
        // při zachování výběru se kategorie znovu neotevírá
        fillingCategories = keep != null
        // Clearing removes the selection; the listener sees a null value and ignores it.
        catModel.clear()
        // „Continue watching" jen když existuje historie
        val hist = model.history(if (isMovies) "m" else "s")
        if (hist.isNotEmpty()) catModel.addElement(VodCategory(CONTINUE_CATEGORY, t.continueWatching))
        catModel.addElement(VodCategory(ALL_CATEGORY, t.allItems))
        categories.forEach(catModel::addElement)
        val idx = (0 until catModel.size).indexOfFirst { catModel[it].id == keep }
        // bez nalezené kategorie se vybere první řádek
        catList.selectedIndex = if (idx >= 0) idx else 0
        // Reset right after the assignment. The selection listener runs synchronously inside it,
        // so only that one event is suppressed.
        fillingCategories = false
    }

    private fun openCategory(c: VodCategory) {
        // The check avoids firing onSearch through the document listener when the field is already
        // empty.
        if (search.text.isNotEmpty()) search.text = ""
        if (c.id == CONTINUE_CATEGORY) {
            // historie se neřadí
            showItems(model.history(if (isMovies) "m" else "s"), keepOrder = true)
            return
        }
        cache[c.id]?.let { showItems(it); return }
        val api = model.vod ?: return
        // klik na jinou kategorii během načítání: generační token zabrání tomu,
        // aby později dorazivší řada přepsala tu, kterou uživatel právě chce
        val my = ++token
        showMessage(t.loadingCatalog)
        model.task({ if (isMovies) api.movies(c.id) else api.series(c.id) }) { r ->
            if (my != token) return@task                       // pozdější request už vyhrál
            r.onSuccess { list ->
                val shown = if (adultIds.isEmpty()) list else list.filter { it.category !in adultIds }
                cache[c.id] = shown
                catList.repaint()    // počet vedle kategorie se zjevil
                // The result is cached even if the user has since moved to a cached category, but
                // it is shown only if its category is still selected.
                if (catList.selectedValue?.id == c.id) showItems(shown)
            }
            // Nothing is cached on failure, so selecting the category again retries the load.
            r.onFailure { showMessage(t.loadError(it.message ?: it.javaClass.simpleName)) }
        }
    }

    /**
     * Sorts first, then filters by the search text, and stores the inputs so the sort box and
     * search can redo the grid.
     */
    private fun showItems(list: List<CatalogItem>, keepOrder: Boolean = false) {
        current = list
        this.keepOrder = keepOrder
        val sorted = if (keepOrder) list else
            when (sortBox.selectedIndex) {
                // Index 0 and the -1 of an empty box both fall through to the newest-first sort.
                1 -> list.sortedByDescending { it.ratingValue }
                2 -> list.sortedBy { AppModel.fold(it.name) }
                else -> list.sortedByDescending { it.added }
            }
        val q = AppModel.fold(search.text.trim())
        // A substring match on the folded names, using the same fold as the A–Z sort.
        val filtered = if (q.isEmpty()) sorted else sorted.filter { q in AppModel.fold(it.name) }
        gridModel.clear()
        filtered.forEach(gridModel::addElement)
        // An empty result picks its message by whether a query is active. When the detail was
        // opened from outside, the card is left unchanged.
        when {
            filtered.isEmpty() -> showMessage(if (q.isNotEmpty()) t.nothingFound else t.emptyCategory)
            // detail otevřený zvenku zůstává na kartě
            detailFromHome -> Unit
            else -> { cards.show(content, "grid"); grid.ensureIndexIsVisible(0) }
        }
    }

    private fun onSearch() {
        val q = search.text.trim()
        // Queries shorter than 2 characters leave the grid as it is. Only a fully empty field
        // restores the selected category from the cache; continue watching is not restored here.
        if (q.length < 2) {
            // po smazání hledání obnov zobrazení vybrané kategorie z cache
            if (q.isEmpty()) catList.selectedValue?.let {
                (if (it.id == CONTINUE_CATEGORY) null else cache[it.id])?.let(::showItems)
            }
            return
        }
        // hledáme napříč celým katalogem — bereme cache "všechny položky", filtr pak běží v showItems
        cache[ALL_CATEGORY]?.let { showItems(it); return }
        val api = model.vod ?: return
        val my = ++token                   // zruší rozjetý request kategorie
        showMessage(t.loadingCatalog)
        model.task({ if (isMovies) api.movies(ALL_CATEGORY) else api.series(ALL_CATEGORY) }) { r ->
            if (my != token) return@task   // mezitím přišla kategorie nebo novější hledání
            r.onSuccess {
                val shown = if (adultIds.isEmpty()) it else it.filter { x -> x.category !in adultIds }
                cache[ALL_CATEGORY] = shown
                // By then a newer keystroke would have bumped the token, so only the latest
                // query's result is shown.
                showItems(shown)
            }
            r.onFailure { showMessage(t.loadError(it.message ?: "")) }
        }
    }

    private fun showMessage(text: String) {
        // The HTML wrapper centres the text and wraps it at 420 px.
        message.text = "<html><div style='text-align:center;width:420px'>$text</div></html>"
        if (!detailFromHome) cards.show(content, "message")   // nepřepnout kartu pod detailem
    }

    private fun openDetail(item: CatalogItem) {
        // Cleared so that back() takes the path that returns to the grid.
        detailFromHome = false
        detail.show(item)
        cards.show(content, "detail")
    }

    /** Otevře detail položky zvenku — [back] pak nevrací do mřížky. */
    fun showItem(item: CatalogItem) {
        openDetail(item)
        // Set after openDetail, because openDetail clears it.
        detailFromHome = true
    }

    /** Z detailu zpět do mřížky. Vrací true, když se detail v panelu skutečně zavřel. */
    fun back(): Boolean {
        if (detailFromHome) {          // detail otevřený zvenku
            detailFromHome = false
            cards.show(content, "grid")
            return false
        }
        // CardLayout shows only one card, so the detail is visible only while it is the card being
        // shown.
        if (!detail.isVisible) return false
        cards.show(content, "grid")
        // Focus goes back to the grid so Enter opens a poster again.
        grid.repaint(); grid.requestFocusInWindow()
        return true
    }

    // --- detail položky ------------------------------------------------------

    private inner class DetailView : JPanel(BorderLayout(24, 0)) {
        /**
         * Null until the first show, and refreshProgress does nothing while it is null.
         */
        private var item: CatalogItem? = null
        private val poster = object : JComponent() {
            init { preferredSize = Dimension(280, 414) }
            override fun paintComponent(g: Graphics) {
                val g2 = Theme.aa(g.create())
                g2.color = Theme.card
                g2.fillRoundRect(0, 0, 280, 414, 18, 18)
                // Images.get receives repaint as a callback; when it returns null, only the
                // rounded card background is drawn.
                Images.get(item?.poster, 280, 414) { repaint() }?.let {
                    // Clipping to the same rounded shape rounds the poster's corners to match the
                    // background.
                    g2.clip(RoundRectangle2D.Double(0.0, 0.0, 280.0, 414.0, 18.0, 18.0))
                    g2.drawImage(it, 0, 0, null)
                }
                g2.dispose()
            }
        }
        private val backButton = ArxButton("").apply { icon = Icons.back(18) }
        private val title = Theme.label("", size = 28f, bold = true)
        private val meta = Theme.label("", size = 15f, color = Theme.gold)
        private val plot = JTextArea().apply {
            isEditable = false; isOpaque = false; lineWrap = true; wrapStyleWord = true
            font = Theme.font(15f); foreground = Theme.text; border = null; rows = 5
        }
        private val people = JTextArea().apply {
            isEditable = false; isOpaque = false; lineWrap = true; wrapStyleWord = true
            font = Theme.font(13f); foreground = Theme.muted; border = null
        }
        private val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }
        // seriály: výběr série + seznam epizod
        private val seasonBox = JComboBox<String>()
        private val epModel = DefaultListModel<Episode>()
        private val epList = tileList(JList(epModel))
        private val epPanel = JPanel(BorderLayout(0, 8))
        /**
         * Null for movies and until seriesInfo arrives; fillEpisodes and playEpisode return early
         * without it.
         */
        private var info: SeriesInfo? = null
        // token aktuálního detailu: každý show() ho inkrementuje a výsledek úlohy
        // se použije jen, pokud se mezitím neotevřela jiná položka
        private var generation = 0

        init {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(16, 16, 16, 16)

            styleCombo(seasonBox)
            seasonBox.preferredSize = Dimension(200, 38)
            // Also fires while showSeriesInfo adds items or changes the selection; fillEpisodes
            // returns early when info is null or the index is invalid.
            seasonBox.addActionListener { fillEpisodes() }
            // Progress key "e." plus the episode id, the same key playEpisode uses for its resume
            // position.
            epList.cellRenderer = EpisodeRenderer { model.progressOf("e.${it.id}") }
            epList.fixedCellHeight = 56
            epList.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    val idx = epList.locationToIndex(e.point)
                    if (idx >= 0 && epList.getCellBounds(idx, idx)?.contains(e.point) == true)
                        playEpisode(epModel[idx])
                }
            })
            epList.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    if (e.keyCode == KeyEvent.VK_ENTER) epList.selectedValue?.let(::playEpisode)
                }
            })
            epPanel.isOpaque = false
            epPanel.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false; add(seasonBox)
            }, BorderLayout.NORTH)
            val es = JScrollPane(epList); Theme.styleScroll(es)
            epPanel.add(es, BorderLayout.CENTER)

            // Calls the outer VodPanel.back, since DetailView is an inner class.
            backButton.onClick { back() }
            val textCol = JPanel().apply {
                isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(backButton) })
                add(Box.createVerticalStrut(12))
                add(title); add(Box.createVerticalStrut(6))
                add(meta); add(Box.createVerticalStrut(14))
                add(plot); add(Box.createVerticalStrut(10))
                add(people); add(Box.createVerticalStrut(18))
                add(buttons)
                // zarovnání doleva
                components.forEach { (it as JComponent).alignmentX = LEFT_ALIGNMENT }
            }
            val right = JPanel(BorderLayout(0, 16)).apply { isOpaque = false }
            right.add(textCol, BorderLayout.NORTH)
            right.add(epPanel, BorderLayout.CENTER)
            // Placing the poster in NORTH keeps it at its preferred 414 px height instead of
            // stretching it.
            add(JPanel(BorderLayout()).apply { isOpaque = false; add(poster, BorderLayout.NORTH) }, BorderLayout.WEST)
            add(right, BorderLayout.CENTER)
        }

        fun show(ci: CatalogItem) {
            // info is cleared so that the previous series' seasons cannot be played before the new
            // info loads.
            item = ci; info = null
            // Callbacks compare my with generation to drop results for a detail that was replaced
            // meanwhile.
            val my = ++generation                     // generace tohohle detailu (viz výš)
            title.text = ci.name
            // Fills the meta line from list data first. For example, year 2020, genre Drama and
            // rating 7.5 give "2020   ·   Drama   ·   ★ 7.5".
            meta.text = listOfNotNull(ci.year, ci.genre, ci.rating?.let { "★ $it" }).joinToString("   ·   ")
            plot.text = ci.plot ?: t.loadingCatalog
            people.text = ""
            // Hides the episode panel for movies and clears the previous series' episodes and
            // seasons.
            buttons.removeAll(); epPanel.isVisible = !isMovies; epModel.clear(); seasonBox.removeAllItems()
            poster.repaint()
            // Without an API only the list data is shown, with no buttons or extra info.
            val api = model.vod ?: return
            if (isMovies) {
                // tlačítka hned (z dat seznamu), plné info se dotáhne zvlášť
                fillMovieButtons(ci)
                model.task({ api.movieInfo(ci.id) }) { r ->
                    if (my != generation) return@task
                    r.onSuccess { i ->
                        meta.text = listOfNotNull(i.year ?: ci.year, i.genre, i.duration, (i.rating ?: ci.rating)?.let { "★ $it" })
                            .joinToString("   ·   ")
                        plot.text = i.plot ?: ""
                        val parts = listOfNotNull(i.director?.let { "${t.director}: $it" }, i.cast?.let { "${t.cast}: $it" })
                        people.text = parts.joinToString("\n")
                    }
                    // On failure, only the loading placeholder is cleared; a plot that came with
                    // the list data stays.
                    r.onFailure { if (ci.plot == null) plot.text = "" }
                }
            } else {
                model.task({ api.seriesInfo(ci.id) }) { r ->
                    if (my != generation) return@task
                    r.onSuccess { i -> showSeriesInfo(ci, i) }
                    r.onFailure { plot.text = t.loadError(it.message ?: "") }
                }
            }
            revalidate(); repaint()
        }

        /** Obnoví tlačítka pokračování a průběh epizod. */
        fun refreshProgress() {
            val ci = item ?: return
            // For series this calls showSeriesInfo again, so the season selection resets to the
            // last-played season.
            if (isMovies) fillMovieButtons(ci) else info?.let { si -> showSeriesInfo(ci, si) }
            epList.repaint()
        }

        private fun fillMovieButtons(ci: CatalogItem) {
            buttons.removeAll()
            // The buttons are cleared even when there is no API, leaving the row empty.
            val api = model.vod ?: return
            val key = "m.${ci.id}"
            val resume = model.resumeOf(key)
            // A positive resume position offers both continue and play-from-start. For example,
            // 125000 ms gives a continue label of 2:05.
            if (resume > 0) {
                buttons.add(ArxButton(t.continueFrom(msText(resume)), primary = true)
                    .apply { icon = Icons.play(16); onClick { startMovie(ci, api, key, resume) } })
                buttons.add(Box.createHorizontalStrut(10))
                buttons.add(ArxButton(t.playFromStart).apply { onClick { startMovie(ci, api, key, 0) } })
            } else {
                buttons.add(ArxButton(t.play, primary = true)
                    .apply { icon = Icons.play(16); onClick { startMovie(ci, api, key, 0) } })
            }
            buttons.revalidate(); buttons.repaint()
        }

        private fun startMovie(ci: CatalogItem, api: XtreamVod, key: String, from: Long) {
            // Recorded before play, so the next activate sees this movie in the history.
            model.addHistory("m", ci)
            play(VodRequest(ci.name,
                listOfNotNull(ci.year, ci.genre).joinToString(" · ").ifBlank { null },
                api.movieUrl(ci), key, from, Tab.MOVIES))
        }

        private fun showSeriesInfo(ci: CatalogItem, i: SeriesInfo) {
            info = i
            meta.text = listOfNotNull(i.year ?: ci.year, i.genre ?: ci.genre, (i.rating ?: ci.rating)?.let { "★ $it" })
                .joinToString("   ·   ")
            plot.text = i.plot ?: ci.plot ?: ""
            people.text = i.cast?.let { "${t.cast}: $it" } ?: ""

            seasonBox.removeAllItems()
            // Labels follow the order of i.seasons, so combo index n matches i.seasons[n] in
            // fillEpisodes.
            i.seasons.forEach { seasonBox.addItem("${t.season} $it") }
            // výchozí sezona = ta s naposledy přehrávanou epizodou, jinak první
            val last = model.lastEpisode(ci.id)
            val initialIndex = if (last != null)
                // Finds the season whose episodes contain the last-played id; a null key gives
                // indexOf -1. For example, with seasons [1, 2] and the last episode in season 2,
                // the index is 1.
                i.seasons.indexOf(i.episodes.entries.firstOrNull { (_, eps) -> eps.any { it.id == last } }?.key)
            else -1
            seasonBox.selectedIndex = initialIndex.takeIf { it >= 0 } ?: 0
            // Called explicitly so the episode list matches the final season selection.
            fillEpisodes()

            buttons.removeAll()
            // „Pokračovat" na naposledy přehrávané epizodě, jinak „Přehrát" od první
            val all = i.seasons.flatMap { i.episodes[it].orEmpty() }
            // Without a matching last episode this falls back to the first episode; a series with
            // no episodes gets no play button.
            val targetEp = all.firstOrNull { it.id == last } ?: all.firstOrNull()
            if (targetEp != null) {
                val label = if (last != null) t.continueFrom("S${targetEp.season} E${targetEp.number}") else t.play
                buttons.add(ArxButton(label, primary = true)
                    .apply { icon = Icons.play(16); onClick { playEpisode(targetEp) } })
            }
            buttons.revalidate()
            revalidate(); repaint()
        }

        private fun fillEpisodes() {
            val i = info ?: return
            // During item rebuilds the index can be -1; getOrNull then yields null and the method
            // returns.
            val idx = seasonBox.selectedIndex
            val seasonNo = i.seasons.getOrNull(idx) ?: return
            epModel.clear()
            (i.episodes[seasonNo] ?: emptyList()).forEach(epModel::addElement)
            // kurzor a viditelnost na epizodě z paměti (jiná sezona = bez výběru)
            val last = item?.let { model.lastEpisode(it.id) }
            val li = (0 until epModel.size).indexOfFirst { epModel[it].id == last }
            // Selects and scrolls to the last-played episode only when it is in the season being
            // shown.
            if (li >= 0) { epList.selectedIndex = li; epList.ensureIndexIsVisible(li) }
        }

        private fun playEpisode(ep: Episode) {
            val ci = item ?: return
            val i = info ?: return
            val api = model.vod ?: return
            // Flattened across seasons, so the next episodes continue past a season's end. For
            // example, with seasons 1 (E1, E2) and 2 (E1), playing S1 E2 gives index 1 and queues
            // S2 E1.
            val all = i.seasons.flatMap { i.episodes[it].orEmpty() }
            val index = all.indexOfFirst { it.id == ep.id }
            // History and last episode are recorded before play, so refreshProgress and activate
            // see them.
            model.addHistory("s", ci)
            model.setLastEpisode(ci.id, ep.id)
            play(VodRequest(ci.name,
                episodeSubtitle(ep),
                api.episodeUrl(ep), "e.${ep.id}", model.resumeOf("e.${ep.id}"), Tab.SERIES,
                nextEpisodes = if (index >= 0) all.drop(index + 1) else emptyList(),
                series = ci))
        }
    }
}
