/*
 * Drives the real MainPanel in a visible JFrame against a TestHttp that answers Xtream API
 * requests with fixed JSON and serves the same raw video under three episode paths. One provider,
 * model, frame and panel are shared by both tests (PER_CLASS), so open must finish loading the
 * channels before any test runs. Each test clicks or presses keys on the EDT, then polls with
 * awaitEdt on the request paths the provider recorded, and asserts on which URLs were asked for.
 * close stops and releases the player before disposing the frame and clearing the stored entries.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.TestHttp
import eu.torrozo.player.all
import eu.torrozo.player.awaitEdt
import eu.torrozo.player.clearStore
import eu.torrozo.player.core.Playlist
import eu.torrozo.player.core.Portal
import eu.torrozo.player.core.Store
import eu.torrozo.player.noCommunityGuide
import eu.torrozo.player.onEdt
import eu.torrozo.player.pressKey
import eu.torrozo.player.writeVideo
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.Component
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.swing.AbstractButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPopupMenu
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities

/**
 * The main screen as ArxonWindow builds it, on an Xtream playlist whose provider is a TestHttp:
 * one channel with catch-up, one series of two seasons whose episodes are a second of raw video
 * (YUV4MPEG2, which libvlc plays). Needs libvlc and a display (xvfb-run).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainPanelXtreamTest {
    /**
     * Records every requested path in paths for the whole class, so the timeshift and series
     * helpers read a log that spans both tests.
     */
    private val provider = TestHttp()
    private val model = AppModel()
    private lateinit var frame: JFrame
    private lateinit var main: MainPanel
    /** A show of an hour that ended an hour ago, starting on a whole minute. */
    private val showStart = System.currentTimeMillis() / 60_000 * 60_000 - 2 * 3600_000

    @BeforeAll
    fun open() {
        // The video is written once and its bytes kept; all three episode routes return these same
        // bytes.
        val video = Files.createTempFile("episode", ".y4m").toFile().apply { writeVideo(this, seconds = 1) }.readBytes()
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        // The EPG listing gives its title in Base64 and its times in seconds, so showStart, in
        // milliseconds, is divided by 1000, and the stop lies 3600 s after the start.
        provider.on("/player_api.php", """{"user_info":{"username":"jano","status":"Active"},"server_info":{"timezone":"UTC"}}""")
            .on("get_live_categories", """[{"category_id":"1","category_name":"Správy"}]""")
            .on("get_live_streams", """[{"num":1,"name":"Archív","stream_id":"21","category_id":"1","tv_archive":1,"tv_archive_duration":"3"}]""")
            .on("get_simple_data_table", """{"epg_listings":[{"title":"${b64("Večerné správy")}","description":"",
                "start_timestamp":"${showStart / 1000}","stop_timestamp":"${showStart / 1000 + 3600}","has_archive":"1"}]}""")
            .on("get_vod_categories", "[]").on("get_vod_streams", "[]")
            .on("get_series_categories", """[{"category_id":"5","category_name":"Seriály"}]""")
            .on("get_series", """[{"series_id":"9","name":"Chalupári","category_id":"5"}]""")
            .on("get_series_info", """{"info":{"plot":"Leto na chalupe."},"episodes":{
                "1":[{"id":"101","episode_num":1,"title":"Príchod","container_extension":"y4m"},
                     {"id":"102","episode_num":2,"title":"Búrka","container_extension":"y4m"}],
                "2":[{"id":"201","episode_num":1,"title":"Návrat","container_extension":"y4m"}]}}""")
        // The episode paths combine the stored playlist's user and password with each id and its
        // y4m container_extension, so they must agree with the playlist and the series info above.
        listOf("101", "102", "201").forEach { provider.on("/series/jano/x/$it.y4m", video) }
        noCommunityGuide()
        // The playlist id 71 reappears in the store keys and in the channels-71.bin file that
        // close removes.
        Store.putSecret("playlists", Portal.toJson(listOf(Playlist(71, "XTREAM", "Poskytovateľ", provider.base, "jano", "x"))))
        onEdt {
            frame = JFrame("test").apply { setSize(1280, 800) }
            main = MainPanel(model, frame, {}, {}, {})
            frame.contentPane.add(main)
            // Every model change refreshes the panel, and this keeps happening after the tests
            // end, which sets the order of steps in close.
            model.onChange { main.refresh() }
            frame.isVisible = true
            main.initPlayer()
            model.start()
        }
        // Blocks until the model holds data, so no test starts on an empty channel list.
        awaitEdt("channels") { model.data != null }
    }

    @AfterAll
    fun close() {
        // The started model goes on refreshing the panel: nothing may play on the released player.
        onEdt { main.stopPlayer(); main.release(); frame.dispose() }
        provider.close()
        clearStore("playlists", "chids.71", "hist.s.71", "lastep.9.71")
        File(Store.dir, "channels-71.bin").delete()
    }

    @BeforeEach
    fun stop() = onEdt { main.stopPlayer() }

    @Test
    fun catchUpStepsOnFromThePointAsked() {
        onEdt { find<TabButton> { it.text == model.t.live }.doClick() }
        val list = onEdt { find<JList<*>> { it.cellRenderer is ChannelRenderer } }
        onEdt {
            val r = list.getCellBounds(0, 0)
            // A button-3 press flagged as a popup trigger, 20,10 inside row 0's bounds, opens that
            // channel's context menu.
            list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                r.x + 20, r.y + 10, 1, true, MouseEvent.BUTTON3))
        }
        // The channel menu's catch-up item opens the modal ArchiveDialog: pick its one show with Enter.
        val archive = onEdt {
            // The open popup is the first element of the selected menu path; the item is taken and
            // the menu hidden before the dialog opens.
            val menu = MenuSelectionManager.defaultManager().selectedPath.first() as JPopupMenu
            menu.components.filterIsInstance<AbstractButton>().first { it.text == model.t.archive }.also { menu.isVisible = false }
        }
        // doClick opens a modal dialog that would block the EDT until it closes, so it is queued,
        // and the test polls the dialog's list from outside.
        SwingUtilities.invokeLater { archive.doClick() }
        awaitEdt("the show") { shows()?.model?.size == 1 }
        onEdt { pressKey(shows()!!, KeyEvent.VK_ENTER) }
        awaitPlayed(0)
        // Each step passes the current request count, so it waits for exactly one more request;
        // seven steps after the first give eight timeshift requests.
        repeat(7) { awaitPlayed(timeshift().size) { main.vodKey(KeyEvent.VK_RIGHT) } }

        // Asked from the minute before the show; seven 10 s steps reach 70 s into that, the show's first minute.
        val minute = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Field 5 of the split path, counting the empty field before the leading slash, holds the
        // start time. With showStart at 20:00:00 the first request asks from 19:59, and 19:59 plus
        // 70 s is 20:00:10, which formats as 20:00.
        assertEquals(minute.format(Date(showStart - 60_000)), timeshift().first().split('/')[5])
        assertEquals(minute.format(Date(showStart)), timeshift().last().split('/')[5])
    }

    @Test
    fun anEpisodeThatEndsGoesOnToTheNextOneAcrossSeasons() {
        onEdt { find<TabButton> { it.text == model.t.series }.doClick() }
        awaitEdt("the series") { posters()?.model?.size == 1 }
        onEdt { posters()!!.let { it.selectedIndex = 0; pressKey(it, KeyEvent.VK_ENTER) } }
        // The detail's Play starts the first episode; each one is a second long, and the series plays out.
        awaitEdt("Play") { play() != null }
        onEdt { play()!!.doClick() }
        // Completion is when episodes were requested and vodMode is off, meaning playback has left
        // the last episode.
        awaitEdt("the end of the series") { episodes().isNotEmpty() && !main.vodMode }
        // distinct keeps the order of first requests: season 1's two episodes, then season 2's.
        assertEquals(listOf("101", "102", "201"), episodes())
        assertEquals(Tab.SERIES, onEdt { main.tab })
    }

    /**
     * Turns a path ending in /101.y4m into 101.
     */
    private fun episodes() = provider.paths.filter { it.startsWith("/series/") }.distinct().map { it.substringAfterLast('/').substringBefore('.') }

    /**
     * Only showing components count, because other views may hold lists with the same renderer.
     */
    private fun posters(): JList<*>? = all(main).filterIsInstance<JList<*>>().firstOrNull { it.isShowing && it.cellRenderer is PosterRenderer }

    private fun play(): AbstractButton? = all(main).filterIsInstance<ArxButton>().firstOrNull { it.isShowing && it.text == model.t.play }

    private fun timeshift() = provider.paths.filter { it.startsWith("/timeshift/") }

    /**
     * Runs [action] on the EDT, then waits until the provider was asked for a timeshift stream again and
     * refused it (it serves none): only then does the next step see where the last one asked from.
     */
    private fun awaitPlayed(before: Int, action: () -> Unit = {}) {
        onEdt(action)
        // The cannotPlay label appears because the provider serves no timeshift stream, so it
        // marks that the request was made and then refused.
        awaitEdt("timeshift request ${before + 1}") { timeshift().size > before && all(main).any { it is JLabel && it.isShowing && it.text == model.t.cannotPlay } }
    }

    /**
     * The dialog is its own window, not inside main, so every showing window is searched.
     */
    private fun shows(): JList<*>? = Window.getWindows().filter { it.isShowing && it is ArchiveDialog }
        .flatMap { all(it) }.filterIsInstance<JList<*>>().firstOrNull { it.cellRenderer is ArchiveRenderer }

    /**
     * first throws if nothing matches, failing the test at the lookup.
     */
    private inline fun <reified T : Component> find(crossinline test: (T) -> Boolean): T =
        all(main).filterIsInstance<T>().first { test(it) }
}
