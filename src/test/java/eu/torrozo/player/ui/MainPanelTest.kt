package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.CastCommand
import eu.torrozo.player.core.CastMedia
import eu.torrozo.player.core.Channel
import eu.torrozo.player.core.Programme
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.fail
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JPopupMenu
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities

/**
 * The main screen as ArxonWindow builds it, on the built-in demo: an M3U whose channels are a small
 * raw video (YUV4MPEG2, which libvlc plays without any codec) written here. Needs libvlc and a display
 * (xvfb-run); settings go where the build points APPDATA.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainPanelTest {
    private val dir: File = Files.createTempDirectory("mainpanel").toFile()
    private val video = File(dir, "v.y4m")
    private val model = AppModel()
    private lateinit var frame: JFrame
    private lateinit var main: MainPanel

    @BeforeAll
    fun open() {
        writeVideo(video, seconds = 60)
        File(dir, "demo.m3u").writeText("#EXTM3U\n" + (1..3).joinToString("") {
            "#EXTINF:-1 group-title=\"News\",Test $it\n${video.path}\n"
        })
        edt {
            frame = JFrame("test").apply { setSize(1280, 800) }
            main = MainPanel(model, frame, {}, {}, {})
            frame.contentPane.add(main)
            model.onChange { main.refresh() }
            frame.isVisible = true
            main.initPlayer()
            model.startDemo(File(dir, "demo.m3u"))
        }
    }

    @AfterAll
    fun close() = edt { main.release(); frame.dispose() }

    @BeforeEach
    fun stop() = edt { main.setFull(false); main.stopPlayer() }

    @Test
    fun pickingAChannelPlaysItAndMarksItPlayed() {
        val list = edt { find<JList<*>> { it.cellRenderer is ChannelRenderer } }
        edt {
            list.selectedIndex = 1
            list.dispatchEvent(KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED))
        }
        assertEquals(Tab.LIVE, edt { main.tab })
        waitFor("picture") { main.canvas.isVisible }
        assertEquals("Test 2", edt { model.recent.first() })
    }

    @Test
    fun zapsAndGoesFullscreen() {
        edt { main.step(1) }
        waitFor("a channel") { main.canvas.isVisible }
        val names = listOf("Test 1", "Test 2", "Test 3")
        val first = edt { model.recent.first() }
        edt { main.toggleFullScreen() }
        assertTrue(edt { main.fullScreen && main.canvas.width == main.width && main.canvas.height == main.height })
        edt { main.step(1) }
        waitFor("next channel") { model.recent.first() == names[(names.indexOf(first) + 1) % 3] }
        edt { main.step(-1) }
        waitFor("previous channel") { model.recent.first() == first }
        edt { main.setFull(false) }
        assertTrue(edt { !main.fullScreen && main.canvas.width < main.width })
    }

    @Test
    fun filmResumesAtItsSavedPositionAndGoesBackToItsTab() {
        val key = "m.mainpanel-test"
        edt { model.saveResume(key, 40_000, 60_000) }
        edt { main.playVod(VodRequest("Film", null, video.path, key, model.resumeOf(key), Tab.MOVIES)) }
        assertTrue(edt { main.vodMode })
        waitFor("picture") { main.canvas.isVisible }
        Thread.sleep(1000)
        // Going back saves the position: one that started at 0 would be too early to keep.
        assertTrue(edt { main.backInTab() })
        assertTrue(edt { model.resumeOf(key) >= 40_000 }) { "resumed at ${model.resumeOf(key)}" }
        assertEquals(Tab.MOVIES, edt { main.tab })
        assertFalse(edt { main.vodMode })
    }

    @Test
    fun channelMenuTogglesAFavourite() {
        edt { main.step(1) }
        val list = edt { find<JList<*>> { it.cellRenderer is ChannelRenderer } }
        val channel = edt { list.selectedValue as Channel }
        val was = edt { model.isFavorite(channel) }
        edt {
            val r = list.getCellBounds(list.selectedIndex, list.selectedIndex)
            list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                r.x + 20, r.y + 10, 1, true, MouseEvent.BUTTON3))
        }
        edt {
            val menu = MenuSelectionManager.defaultManager().selectedPath.first() as JPopupMenu
            val text = if (was) model.t.removeFavorite else model.t.addFavorite
            menu.components.filterIsInstance<AbstractButton>().first { it.text == text }.doClick()
            menu.isVisible = false
        }
        assertEquals(!was, edt { model.isFavorite(channel) })
    }

    @Test
    fun aPhonesPlayPlaysItsMediaAndStopStops() {
        edt { model.onCast!!(CastCommand.Play(CastMedia(video.path, "From a phone", startMs = 5_000), "phone")) }
        assertTrue(edt { main.vodMode })
        waitFor("picture") { main.canvas.isVisible }
        edt { model.onCast!!(CastCommand.Stop) }
        assertFalse(edt { main.vodMode })
        assertFalse(edt { main.canvas.isVisible })
    }

    @Test
    fun aDueReminderIsOfferedOnceAndSwitchesToItsChannel() {
        val channel = edt {
            while (model.takeDueReminder() != null) Unit                // left by an earlier run
            model.channelByKey("Test 3")!!.also { model.toggleReminder(it, Programme(System.currentTimeMillis(), System.currentTimeMillis() + 600_000, "Soon")) }
        }
        SwingUtilities.invokeLater { main.checkReminder() }
        // The offer is a modal question: answer it with its first button, "switch to the channel".
        waitFor("reminder") { offer() != null }
        edt { offer()!!.doClick() }
        waitFor("its channel") { model.recent.firstOrNull() == channel.key }
        edt { main.checkReminder() }                                   // taken: nothing more to offer
        assertNull(edt { offer() })
        assertNull(edt { model.takeDueReminder() })
    }

    private fun offer(): AbstractButton? = Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing }
        .flatMap { all(it) }.filterIsInstance<AbstractButton>().firstOrNull { it.text == model.t.reminderSwitch }

    private inline fun <reified T : Component> find(crossinline test: (T) -> Boolean): T =
        all(main).filterIsInstance<T>().first { test(it) }

    private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())

    private fun <T> edt(block: () -> T): T {
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(block) }
        return r!!.getOrThrow()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!edt(cond)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    /** A grey 64×36 YUV4MPEG2 video at 5 frames a second, whose brightness changes every frame. */
    private fun writeVideo(f: File, seconds: Int) = f.outputStream().buffered().use { out ->
        out.write("YUV4MPEG2 W64 H36 F5:1 Ip A1:1 C420jpeg\n".toByteArray())
        repeat(seconds * 5) { i ->
            out.write("FRAME\n".toByteArray())
            out.write(ByteArray(64 * 36) { (40 + i % 180).toByte() })
            out.write(ByteArray(2 * 32 * 18) { 128.toByte() })
        }
    }
}
