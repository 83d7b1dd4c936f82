/*
 * Drives a real MainPanel with libvlc through the demo playlist. open() writes a 60-second video,
 * an M3U of four channels that all play it, and a guide with one show. It then builds the frame on
 * the event thread and starts the demo. One instance serves every test, so the frame, player and
 * model persist between them: stop() leaves full screen and stops playback before each test, and
 * clean() clears the stored registration flag after it. Tests reach components through find, which
 * searches main's component tree, and through helpers for home tiles, modal question buttons and
 * the cast dialog. They then press keys, click buttons or poll state on the event thread until it
 * matches.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.TestHttp
import eu.torrozo.player.all
import eu.torrozo.player.awaitEdt
import eu.torrozo.player.clearStore
import eu.torrozo.player.onEdt
import eu.torrozo.player.pressKey
import eu.torrozo.player.writeVideo
import eu.torrozo.player.core.CastCommand
import eu.torrozo.player.core.CastError
import eu.torrozo.player.core.CastMedia
import eu.torrozo.player.core.Channel
import eu.torrozo.player.core.Device
import eu.torrozo.player.core.Json
import eu.torrozo.player.core.Programme
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.Component
import java.awt.Robot
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPopupMenu
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities

/**
 * The main screen as ArxonWindow builds it, on the built-in demo: an M3U whose channels are a small
 * raw video (YUV4MPEG2, which libvlc plays without any codec) written here, with a guide of one show
 * beside it. Needs libvlc and a display (xvfb-run); settings go where the build points APPDATA.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainPanelTest {
    private val dir: File = Files.createTempDirectory("mainpanel").toFile()
    private val video = File(dir, "v.y4m")
    private val model = AppModel()
    private lateinit var frame: JFrame
    private lateinit var main: MainPanel
    /**
     * Incremented by the panel's quit callback, the last constructor argument.
     */
    private var quits = 0

    @BeforeAll
    fun open() {
        // Sixty seconds keeps playback going long enough for the resume and zapping checks.
        writeVideo(video, seconds = 60)
        // Three News channels with ids t1 to t3 and one sport channel without an id, all pointing
        // at the same file.
        File(dir, "demo.m3u").writeText("#EXTM3U\n" + (1..3).joinToString("") {
            "#EXTINF:-1 tvg-id=\"t$it\" group-title=\"News\",Test $it\n${video.path}\n"
        } + "#EXTINF:-1 group-title=\"Šport\",Šport 1\n${video.path}\n")
        // A guide beside it: one show on Test 1 from a minute ago to in an hour.
        val xml = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val now = System.currentTimeMillis()
        File(dir, "demo.xml").writeText("""<tv><channel id="t1"/><programme start="${xml.format(Date(now - 60_000))}" """ +
            """stop="${xml.format(Date(now + 3600_000))}" channel="t1"><title>Správy</title></programme></tv>""")
        onEdt {
            frame = JFrame("test").apply { setSize(1280, 800) }
            main = MainPanel(model, frame, {}, {}, { quits++ })
            frame.contentPane.add(main)
            // Every model change refreshes the panel, so state changes reach the components the
            // tests inspect.
            model.onChange { main.refresh() }
            frame.isVisible = true
            main.initPlayer()
            model.startDemo(File(dir, "demo.m3u"))
        }
    }

    /**
     * Releases the player before the frame is disposed.
     */
    @AfterAll
    fun close() = onEdt { main.release(); frame.dispose() }

    @BeforeEach
    fun stop() = onEdt { main.setFull(false); main.stopPlayer() }

    @AfterEach
    fun clean() = clearStore("device.registered")

    @Test
    fun pickingAChannelPlaysItAndMarksItPlayed() {
        // The channel list is the JList whose renderer is ChannelRenderer.
        val list = onEdt { find<JList<*>> { it.cellRenderer is ChannelRenderer } }
        onEdt {
            // Index 1 is the second channel, so Test 2 must become the most recent one.
            list.selectedIndex = 1
            pressKey(list, KeyEvent.VK_ENTER)
        }
        assertEquals(Tab.LIVE, onEdt { main.tab })
        // The canvas only becomes visible once a picture plays.
        awaitEdt("picture") { main.canvas.isVisible }
        assertEquals("Test 2", onEdt { model.recent.first() })
    }

    @Test
    fun zapsAndGoesFullscreen() {
        // step(1) zaps from whatever was selected before, so the test reads the first channel
        // rather than assuming it.
        onEdt { main.step(1) }
        awaitEdt("a channel") { main.canvas.isVisible }
        val names = listOf("Test 1", "Test 2", "Test 3", "Šport 1")
        val first = onEdt { model.recent.first() }
        onEdt { main.toggleFullScreen() }
        // Full screen gives the canvas the panel's whole size.
        assertTrue(onEdt { main.fullScreen && main.canvas.width == main.width && main.canvas.height == main.height })
        onEdt { main.step(1) }
        // The next channel follows first in list order and wraps around; from Šport 1 at index 3,
        // (3 + 1) % 4 = 0 gives Test 1.
        awaitEdt("next channel") { model.recent.first() == names[(names.indexOf(first) + 1) % names.size] }
        onEdt { main.step(-1) }
        awaitEdt("previous channel") { model.recent.first() == first }
        onEdt { main.setFull(false) }
        // Leaving full screen shrinks the canvas below the panel width again.
        assertTrue(onEdt { !main.fullScreen && main.canvas.width < main.width })
    }

    @Test
    fun filmResumesAtItsSavedPositionAndGoesBackToItsTab() {
        val key = "m.mainpanel-test"
        // 40 s saved of a 60 s film.
        onEdt { model.saveResume(key, 40_000, 60_000) }
        // The request carries the saved position and the tab to return to.
        onEdt { main.playVod(VodRequest("Film", null, video.path, key, model.resumeOf(key), Tab.MOVIES)) }
        assertTrue(onEdt { main.vodMode })
        awaitEdt("picture") { main.canvas.isVisible }
        Thread.sleep(1000)
        // Going back saves the position: one that started at 0 would be too early to keep.
        assertTrue(onEdt { main.backInTab() })
        // Back saved a position at or after 40 000 ms, so playback began at the saved point; the
        // lambda only builds the failure message.
        assertTrue(onEdt { model.resumeOf(key) >= 40_000 }) { "resumed at ${model.resumeOf(key)}" }
        assertEquals(Tab.MOVIES, onEdt { main.tab })
        assertFalse(onEdt { main.vodMode })
    }

    @Test
    fun channelMenuTogglesAFavourite() {
        onEdt { main.step(1) }
        val list = onEdt { find<JList<*>> { it.cellRenderer is ChannelRenderer } }
        // After step(1), the selected row is the channel that was zapped to.
        val channel = onEdt { list.selectedValue as Channel }
        val was = onEdt { model.isFavorite(channel) }
        onEdt {
            val r = list.getCellBounds(list.selectedIndex, list.selectedIndex)
            // A right-button press 20 px across and 10 px down inside the selected row, with the
            // popup-trigger flag set.
            list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                r.x + 20, r.y + 10, 1, true, MouseEvent.BUTTON3))
        }
        onEdt {
            // The open popup is the first element of the menu selection path.
            val menu = MenuSelectionManager.defaultManager().selectedPath.first() as JPopupMenu
            // The item is chosen by the starting state, so the test works whichever state an
            // earlier run left.
            val text = if (was) model.t.removeFavorite else model.t.addFavorite
            menu.components.filterIsInstance<AbstractButton>().first { it.text == text }.doClick()
            // Hidden here, so that no popup remains open for later tests.
            menu.isVisible = false
        }
        assertEquals(!was, onEdt { model.isFavorite(channel) })
    }

    @Test
    fun aPhonesPlayPlaysItsMediaAndStopStops() {
        // A cast Play as a phone sends it, starting 5 s in; onCast must already be set, or !!
        // fails the test.
        onEdt { model.onCast!!(CastCommand.Play(CastMedia(video.path, "From a phone", startMs = 5_000), "phone")) }
        assertTrue(onEdt { main.vodMode })
        awaitEdt("picture") { main.canvas.isVisible }
        onEdt { model.onCast!!(CastCommand.Stop) }
        assertFalse(onEdt { main.vodMode })
        // Stop leaves video mode and hides the canvas at once, with no wait.
        assertFalse(onEdt { main.canvas.isVisible })
    }

    @Test
    fun aDueReminderIsOfferedOnceAndSwitchesToItsChannel() {
        val channel = onEdt {
            // Drains due reminders until takeDueReminder returns null.
            while (model.takeDueReminder() != null) Unit                // left by an earlier run
            // A reminder for a show that starts now, so it is due at once.
            model.channelByKey("Test 3")!!.also { model.toggleReminder(it, Programme(System.currentTimeMillis(), System.currentTimeMillis() + 600_000, "Soon")) }
        }
        // Posted instead of run through onEdt, because the modal question would keep that call
        // from returning until it was answered below.
        SwingUtilities.invokeLater { main.checkReminder() }
        // The offer is a modal question: answer it with its first button, "switch to the channel".
        awaitEdt("reminder") { button(model.t.reminderSwitch) != null }
        onEdt { button(model.t.reminderSwitch)!!.doClick() }
        awaitEdt("its channel") { model.recent.firstOrNull() == channel.key }
        // The reminder was taken, so a second check offers nothing.
        onEdt { main.checkReminder() }                                   // taken: nothing more to offer
        assertNull(onEdt { button(model.t.reminderSwitch) })
        assertNull(onEdt { model.takeDueReminder() })
    }

    @Test
    fun searchFindsChannelsWithoutAccentsOrCase() {
        // The Live tab is opened first, so its search field is the one showing.
        onEdt { find<TabButton> { it.text == model.t.live }.doClick() }
        val list = onEdt { find<JList<*>> { it.cellRenderer is ChannelRenderer } }
        // Typed into the live screen's search field; cleared again before the check.
        val found = onEdt {
            val field = find<HintField> { it.isShowing }
            "sport".forEach { field.dispatchEvent(KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, it)) }
            // The filtered list is read in the same event-thread task as the typing, and the field
            // is cleared afterwards so later tests see the full list.
            List(list.model.size) { (list.model.getElementAt(it) as Channel).name }.also { field.text = "" }
        }
        // Lowercase, unaccented "sport" finds the capitalised, accented name.
        assertEquals(listOf("Šport 1"), found)
    }

    @Test
    fun homeTilesLeadToTheirPlaces() {
        // Each press goes through homeTile, which shows Home and focuses the tile first.
        fun press(label: String) = homeTile(label).let { onEdt { pressKey(it, KeyEvent.VK_ENTER) } }
        press(model.t.live)
        assertEquals(Tab.LIVE, onEdt { main.tab })
        press(model.t.movies)
        assertEquals(Tab.MOVIES, onEdt { main.tab })

        // The guide tile: live TV with the guide open at now. Moved on there and back at Home, the
        // tile opens it again at now, with focus.
        val guide = onEdt { find<GuideGrid> { true } }
        // Inside the guide, the grid is the component with key listeners.
        val grid = onEdt { all(guide).first { it is JComponent && it.keyListeners.isNotEmpty() } }
        // The label texts serve as a snapshot of what the guide shows.
        fun shown() = onEdt { all(guide).filterIsInstance<JLabel>().map { it.text } }
        press(model.t.guide)
        assertTrue(onEdt { main.tab == Tab.LIVE && guide.isShowing })
        val atNow = shown()
        onEdt { repeat(2) { pressKey(grid, KeyEvent.VK_RIGHT) } }
        // Two steps to the right change the snapshot.
        assertNotEquals(atNow, shown())
        press(model.t.guide)
        // Pressed again, the tile brings the guide back to the same view it opened with.
        assertEquals(atNow, shown())
        awaitEdt("focus in the guide") { grid.isFocusOwner }

        // The exit tile asks first (a modal question); its "yes" quits.
        val exit = homeTile(model.t.exit)
        // Posted, because the modal exit question would block an onEdt call until it is answered.
        SwingUtilities.invokeLater { pressKey(exit, KeyEvent.VK_ENTER) }
        awaitEdt("the exit question") { button(model.t.yes) != null }
        onEdt { button(model.t.yes)!!.doClick() }
        awaitEdt("quit") { quits == 1 }
    }

    @Test
    fun sendToTvPairsATvByItsCodeSendsWhatPlaysAndStopsIt() {
        Device.registered = true
        TestHttp.portal().use { p ->
            val tv = """{"id":"tv7","name":"Obývačka","online":true}"""
            var paired = false
            // cast_tvs lists the TV only after a successful pairing.
            p.on("cast_tvs") { 200 to """{"ok":true,"tvs":[${if (paired) tv else ""}]}""" }
            p.on("cast_pair") {
                if (it["code"] != "123456") 200 to """{"ok":false,"error":"Kód vypršal.","reason":"code"}"""
                else { paired = true; 200 to """{"ok":true,"tv":$tv}""" }
            }
            p.on("cast_send", """{"ok":true}""")
            onEdt { main.step(1) }
            awaitEdt("a channel") { main.canvas.isVisible }
            val channel = onEdt { model.channelByKey(model.recent.first())!! }

            val d = castDialog()
            // castNone appears inside a label rather than as its whole text.
            awaitEdt("no TV yet") { labels(d).any { t.castNone in it } }
            // A wrong code, which the portal refuses with the reason code.
            pair(d, "654 321")
            awaitEdt("the refusal") { labels(d).any { t.castError(CastError.CODE) in it } }
            // A good code pairs the TV and sends it what plays, which stops here.
            pair(d, "123-456")
            awaitEdt("sent") { t.castSent("Obývačka") in labels(d) }
            // Sending to the TV stops local playback.
            assertFalse(onEdt { main.canvas.isVisible })
            // Stop sends the stop command to the TV and closes the dialog.
            onEdt { all(d).filterIsInstance<AbstractButton>().first { it.text == t.castStop }.doClick() }
            awaitEdt("the dialog to close") { !d.isShowing }

            // Spaces and dashes are stripped before sending: 654 321 becomes 654321 and 123-456
            // becomes 123456.
            assertEquals(listOf("654321", "123456"), p.calls.filter { it["action"] == "cast_pair" }.map { it["code"] })
            val sent = p.calls.filter { it["action"] == "cast_send" }
            // Play and then stop, both sent to the paired TV's id.
            assertEquals(listOf("tv7" to "play", "tv7" to "stop"), sent.map { it["tv"] to it["cmd"] })
            // media travels as a JSON string inside the call and is parsed here.
            val media = Json.obj(sent[0]["media"]!!)
            // What was sent is the playing channel's stream URL and name, flagged as live.
            assertEquals(listOf(channel.streamUrl, channel.name, true), listOf(media["url"], media["title"], media["live"]))

            // Opened again, it lists the paired TV.
            val again = castDialog()
            // Reopened, the dialog lists the TV from cast_tvs with its online status.
            awaitEdt("the TV listed") { "Obývačka" in labels(again) && t.castOnline in labels(again) }
            onEdt { again.dispose() }
        }
    }

    /**
     * Home's tile [label], as a user reaches it: Home shown, then the tile focused. With no window
     * manager, a window gets focus back after a dialog only when clicked, so it is clicked first.
     */
    private fun homeTile(label: String): Component {
        // Home is shown first, whatever tab is current.
        onEdt { find<TabButton> { it.text == model.t.home }.doClick() }
        if (!onEdt { frame.isFocused }) {
            val at = onEdt { frame.locationOnScreen }
            // A real mouse click 4 px inside the frame's top-left corner; the wait then confirms
            // that focus arrived.
            Robot().apply { mouseMove(at.x + 4, at.y + 4); mousePress(InputEvent.BUTTON1_DOWN_MASK); mouseRelease(InputEvent.BUTTON1_DOWN_MASK) }
            awaitEdt("the window focused") { frame.isFocused }
        }
        // The tile is found by its label() and asked for focus; requestFocusInWindow only requests
        // it, hence the wait that follows.
        val tile = onEdt { find<HomePanel.HomeTile> { it.label() == label }.also { it.requestFocusInWindow() } }
        awaitEdt("focus on $label") { tile.isFocusOwner }
        return tile
    }

    /** A button of a modal question that shows. */
    private fun button(text: String): AbstractButton? = Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing }
        .flatMap { all(it) }.filterIsInstance<AbstractButton>().firstOrNull { it.text == text }

    private val t get() = model.t

    /** The live view's cast button opens the dialog, which is modal. */
    private fun castDialog(): CastSendDialog {
        // The cast button is found by its tooltip among the buttons that are showing.
        val button = onEdt { find<AbstractButton> { it.toolTipText == t.castTitle && it.isShowing } }
        // Posted, because the modal dialog would keep an onEdt call from returning until the
        // dialog closes.
        SwingUtilities.invokeLater { button.doClick() }
        var d: CastSendDialog? = null
        awaitEdt("the cast dialog") { d = Window.getWindows().filterIsInstance<CastSendDialog>().firstOrNull { it.isShowing }; d != null }
        return d!!
    }

    private fun pair(d: CastSendDialog, code: String) = onEdt {
        // The dialog holds exactly one HintField, the code input; single() fails otherwise.
        all(d).filterIsInstance<HintField>().single().text = code
        all(d).filterIsInstance<AbstractButton>().first { it.text == t.castPair }.doClick()
    }

    private fun labels(d: CastSendDialog) = onEdt { all(d).filterIsInstance<JLabel>().map { it.text } }

    /**
     * Searches main's whole component tree and throws when nothing matches; the reified T lets the
     * type filter work in the inlined body.
     */
    private inline fun <reified T : Component> find(crossinline test: (T) -> Boolean): T =
        all(main).filterIsInstance<T>().first { test(it) }
}
