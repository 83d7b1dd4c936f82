/*
 * Drives the real main window on the event thread, much as a user would. A single fake portal
 * listening on the port the test JVM's portal address points at serves every test in the class,
 * which is why the lifecycle is per class. Each test starts with one stored, unreachable playlist
 * and with registration and language cleared. It ends by releasing each MainPanel and disposing
 * every showing window before the window bounds are cleared. The opened counter is matched against
 * the portal's "version" requests, so the portal is closed only after every window's update check
 * has arrived.
 */
package eu.torrozo.player

import eu.torrozo.player.core.Lang
import eu.torrozo.player.core.Playlist
import eu.torrozo.player.core.Portal
import eu.torrozo.player.core.Store
import eu.torrozo.player.core.Strings
import eu.torrozo.player.ui.ArxButton
import eu.torrozo.player.ui.HomePanel
import eu.torrozo.player.ui.MainPanel
import eu.torrozo.player.ui.SettingsDialog
import eu.torrozo.player.ui.TabButton
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.JComboBox
import javax.swing.JFrame
import javax.swing.SwingUtilities

/**
 * The whole window as Main opens it (needs libvlc and a display: xvfb-run in CI). Its model starts
 * with a stored playlist and an unregistered device, so the portal is asked once and the background
 * loops stay idle; the playlist's channels are unreachable and fail at once.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ArxonWindowTest {
    private lateinit var portal: TestHttp
    /**
     * One per open() call, compared with the "version" requests in stop.
     */
    private var opened = 0

    @BeforeAll
    fun start() { portal = TestHttp.portal() }

    /** Each window asks for a newer version 8 s after it opens: wait for those here, so none reaches a later test's portal. */
    @AfterAll
    fun stop() {
        // Counts "version" actions from every window opened in this class, so a window whose check
        // is still pending keeps the portal open.
        awaitEdt("the windows' update checks") { portal.actions().count { it == "version" } >= opened }
        portal.close()
    }

    @BeforeEach
    fun stored() {
        // Clearing "lang" makes the window start in Slovak, which the settings test relies on when
        // it looks for Slovak labels.
        clearStore("device.registered", "lang")
        Store.putSecret("playlists", Portal.toJson(listOf(Playlist(91, "M3U_URL", "Doma", "http://127.0.0.1:9/doma.m3u", "", ""))))
    }

    @AfterEach
    fun clean() {
        // Windows are closed before the keys are cleared, so nothing still open can write them
        // back afterwards.
        close()
        clearStore("playlists", "window", "lang")
    }

    /**
     * single() fails if no window or more than one showing frame has this title, so a window left
     * open by an earlier step breaks the next open().
     */
    private fun open(): JFrame = onEdt {
        ArxonWindow().open()
        opened++
        Window.getWindows().filterIsInstance<JFrame>().single { it.isShowing && it.title.startsWith("Arxon Player") }
    }

    private fun close() = onEdt {
        // Each MainPanel inside a showing window gets release() before that window is disposed.
        Window.getWindows().filter { it.isShowing }.forEach { w -> all(w).filterIsInstance<MainPanel>().forEach { it.release() }; w.dispose() }
    }

    @Test
    fun `the window opens where it was left, and centred at its default size when the stored bounds are damaged`() {
        // The first four fields come back as x, y, width and height of the frame.
        Store.put("window", "40,30,1200,720,0")
        assertEquals(Rectangle(40, 30, 1200, 720), onEdt { open().bounds })
        // Closed here so the second open() again finds exactly one showing frame.
        close()

        // "wide" is not a number, so the stored bounds are rejected.
        Store.put("window", "40,30,wide,720,0")
        // The expected bounds come from a hidden frame of 1440×860 centred the same way, so the
        // assertion holds on any screen size. The frame is never shown, so open() does not find
        // it.
        val centred = onEdt { JFrame().apply { size = Dimension(1440, 860); setLocationRelativeTo(null) }.bounds }
        assertEquals(centred, onEdt { open().bounds })
    }

    @Test
    fun `a language picked in settings is stored and the window's texts follow it`() {
        val frame = open()
        val sk = Strings(Lang.SK)
        val en = Strings(Lang.EN)
        // Home's settings tile opens the settings, a modal dialog.
        val tile = onEdt { all(frame).filterIsInstance<HomePanel.HomeTile>().first { it.label() == sk.settings } }
        // Posted instead of run through onEdt: the settings dialog is modal, so the click does not
        // return until the dialog closes, and waiting for it would block the test.
        SwingUtilities.invokeLater {
            tile.dispatchEvent(MouseEvent(tile, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 20, 20, 1, false, MouseEvent.BUTTON1))
        }
        var settings: SettingsDialog? = null
        // Polls until the modal dialog is up and showing.
        awaitEdt("settings") { settings = Window.getWindows().filterIsInstance<SettingsDialog>().firstOrNull { it.isShowing }; settings != null }
        val d = settings!!

        // The language box is the combo whose first item is Slovak's label. Setting the index to
        // EN.ordinal assumes its items follow the Lang order.
        onEdt { all(d).filterIsInstance<JComboBox<*>>().first { it.getItemAt(0) == Lang.SK.label }.selectedIndex = Lang.EN.ordinal }

        // Both the dialog title and the main window's tabs switch without reopening.
        assertEquals(en.settings, onEdt { d.title })
        assertEquals(listOf(en.home, en.live, en.movies, en.series), onEdt { all(frame).filterIsInstance<TabButton>().map { it.text } })
        // The next start speaks it too.
        assertEquals(Lang.EN, AppModel().lang)
        // Closing the modal dialog lets its click handler return before clean-up disposes the
        // windows.
        onEdt { all(d).filterIsInstance<ArxButton>().first { it.text == sk.close }.doClick() }
    }
}
