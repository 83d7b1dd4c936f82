/*
 * Builds a one-channel demo whose guide has two shows around the current minute, puts a GuideGrid
 * in a visible frame and drives it by handing KEY_PRESSED events straight to the grid's key
 * listeners. The watch and archive callbacks only record their calls. Each Enter is therefore
 * judged by which callback fired or whether the model gained a reminder. The live show is watched,
 * the next one gets a reminder, and a cell before the live show does neither.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.all
import eu.torrozo.player.core.Channel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.event.KeyEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities

/**
 * The grid's Enter actions on the built-in demo (an M3U with an XMLTV guide beside it, no provider,
 * so no archive). Needs a display: xvfb-run in CI. Settings go where the build points APPDATA.
 */
class GuideGridTest {
    @TempDir lateinit var dir: File

    @Test
    fun enterWatchesRemindsAndRefusesThePast() {
        // Rounded down to the whole minute so the show edges sit on minute marks; for example
        // 12:34:56.789 becomes 12:34:00.000.
        val now = System.currentTimeMillis() / 60_000 * 60_000
        // Times are written in UTC with an explicit +0000 offset.
        val xml = SimpleDateFormat("yyyyMMddHHmmss +0000", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun prog(from: Long, to: Long, title: String) =
            """<programme start="${xml.format(Date(from))}" stop="${xml.format(Date(to))}" channel="g1"><title>$title</title></programme>"""
        File(dir, "demo.m3u").writeText("#EXTM3U\n#EXTINF:-1 tvg-id=\"g1\" group-title=\"News\",Guide One\nhttp://127.0.0.1:9/g1.ts\n")
        File(dir, "demo.xml").writeText("<tv><channel id=\"g1\"><display-name>Guide One</display-name></channel>" +
            prog(now - 10 * 60_000, now + 20 * 60_000, "On now") + prog(now + 20 * 60_000, now + 50 * 60_000, "Later") + "</tv>")
        val model = AppModel().apply { startDemo(File(dir, "demo.m3u")) }
        assertNull(model.vod)                        // a plain M3U: no provider archive
        val channel = model.data!!.channels.single()
        // programmes come back in start order, so index 1 is the later show.
        val later = model.epg.programmes(channel)[1]
        // The settings folder outlives a run: drop a reminder left by an earlier one.
        if (model.isReminder(channel, later)) model.toggleReminder(channel, later)
        val watched = ArrayList<Channel>()
        var archived = 0

        lateinit var frame: JFrame
        lateinit var grid: Component
        // The listeners are called directly, so the grid does not need focus; invokeAndWait makes
        // each key finish before the next line runs.
        fun key(code: Int) = SwingUtilities.invokeAndWait {
            val e = KeyEvent(grid, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)
            grid.keyListeners.forEach { it.keyPressed(e) }
        }
        SwingUtilities.invokeAndWait {
            val guide = GuideGrid(model, { watched += it }, { _, _ -> archived++ })
            frame = JFrame().apply { contentPane.add(guide); setSize(1000, 400); isVisible = true }
            guide.show(listOf(channel), channel)
            // The painted grid: the one component inside that listens to keys.
            grid = all(guide).first { it is JComponent && it.keyListeners.isNotEmpty() }
        }

        key(KeyEvent.VK_ENTER)                       // the live show
        assertEquals(listOf(channel), watched)
        key(KeyEvent.VK_RIGHT); key(KeyEvent.VK_ENTER)   // the next one: a reminder
        assertTrue(model.isReminder(channel, later))
        // HOME goes back to the live cell and LEFT moves to a time before it; Enter there neither
        // watches nor archives, since a plain M3U has no archive.
        key(KeyEvent.VK_HOME); key(KeyEvent.VK_LEFT); key(KeyEvent.VK_ENTER)   // before the live show: past, no archive
        assertEquals(0, archived)
        // The watch count is still the single one from the first Enter.
        assertEquals(1, watched.size)
        SwingUtilities.invokeAndWait { frame.dispose() }
    }
}
