/*
 * Exercises the parental rules on the built-in demo playlist, id 0: hidden groups and channels,
 * locking behind a PIN, and the lockout after failed attempts. demo() writes a four-channel M3U
 * into a fresh JUnit temporary directory and starts a new model from it. A second demo() in the
 * same test therefore sees what the first stored under the id-0 keys. clean removes those keys and
 * both PIN entries.
 */
package eu.torrozo.player

import eu.torrozo.player.core.ParentalPin
import eu.torrozo.player.core.Store
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class RulesPinTest {
    /**
     * JUnit makes a new directory for each test.
     */
    @TempDir lateinit var dir: File

    /** The built-in demo: its playlist is id 0, and its channels load at once from the file. */
    private fun demo() = AppModel().also { m ->
        val m3u = File(dir, "demo.m3u")
        m3u.writeText(listOf("Správy" to "TA3", "Správy" to "Markíza", "Šport" to "Šport 1", "Deti" to "Rik")
            .joinToString("\n", "#EXTM3U\n") { (g, n) -> "#EXTINF:-1 group-title=\"$g\",$n\nhttp://s/$n" })
        onEdt { m.startDemo(m3u) }
    }

    /**
     * The channel names the model lists for a group, read on the event thread.
     */
    private fun AppModel.names(group: String) = onEdt { channelsOf(group).map { it.name } }
    /**
     * The demo loads its channels during startDemo, so data is set by the time this runs.
     */
    private fun AppModel.ch(name: String) = data!!.channels.first { it.name == name }

    @AfterEach
    fun clean() = clearStore("fav.0", "rules.0", "group.0", "pin", "pinFail")

    @Test
    fun `hidden groups and channels leave the lists and search, are kept, and come back on show all`() {
        val m = demo()
        onEdt {
            m.setFavorites(listOf("Markíza", "Šport 1"))
            // The active group is the one about to be hidden, to show it falls back to ALL.
            m.activeGroup = "Šport"
            m.setGroupHidden("Šport", true)
            m.setChannelHidden(m.ch("Markíza"), true)
        }
        // The three fixed entries come first, then the remaining groups in file order.
        assertEquals(listOf(FAVORITES, RECENT, ALL, "Správy", "Deti"), m.groups)
        assertEquals(ALL, m.activeGroup)
        assertEquals(listOf("TA3", "Rik"), m.names(ALL))
        assertEquals(listOf("TA3"), m.names("Správy"))
        assertEquals(emptyList<String>(), m.names("Šport"))
        // Hidden channels stay in favourites.
        assertEquals(listOf("Markíza", "Šport 1"), m.names(FAVORITES))
        // Search returns neither hidden channel.
        assertEquals(emptyList<String>(), onEdt { m.search("MARKIZA") + m.search("sport") })

        // A new model rereads the stored rules, so the hidden entries persist.
        val again = demo()
        assertEquals(listOf("TA3", "Rik"), again.names(ALL))
        onEdt { again.showAllHidden() }
        assertEquals(listOf("TA3", "Markíza", "Šport 1", "Rik"), again.names(ALL))
    }

    @Test
    fun `locked channels hide everywhere until the PIN unlocks them, and lock again on lock now`() {
        val m = demo()
        onEdt {
            m.setFavorites(listOf("Markíza", "Rik"))
            // Deti holds only Rik, so Rik and Markíza are the two channels locked.
            m.setGroupLocked("Deti", true)
            m.setChannelLocked(m.ch("Markíza"), true)
        }
        // Without a PIN nothing is locked.
        assertEquals(listOf("TA3", "Markíza", "Šport 1", "Rik"), m.names(ALL))
        onEdt { m.setPin("1234") }
        // The stored value does not contain the digits as typed.
        assertFalse(Store.get("pin")!!.contains("1234"))
        assertEquals(4, m.names(ALL).size, "setting the PIN leaves this run unlocked")

        onEdt { m.lockNow() }
        assertTrue(m.isGroupLocked("Deti"))
        // Markíza and Rik disappear from every list once locked.
        assertEquals(listOf("TA3", "Šport 1"), m.names(ALL))
        assertEquals(emptyList<String>(), m.names(FAVORITES))
        assertEquals(emptyList<String>(), onEdt { m.search("rik") })

        // A wrong PIN returns the attempts left, here 4 after the first failure. A right one
        // returns null.
        assertEquals(4, onEdt { m.unlock("0000") })
        assertNull(onEdt { m.unlock("1234") })
        assertEquals(listOf("Markíza", "Rik"), m.names(FAVORITES))
    }

    @Test
    fun `five wrong PINs lock out even the right one for five minutes, then the count starts again`() {
        val m = demo()
        onEdt { m.setPin("2468"); m.lockNow() }
        // Each wrong PIN lowers the count of attempts left, down to 0.
        assertEquals(listOf(4, 3, 2, 1, 0), List(5) { onEdt { m.unlock("1111") } })
        // During the block even the right PIN is refused with 0.
        assertEquals(0, onEdt { m.unlock("2468") })
        assertFalse(m.unlocked)
        assertTrue(ParentalPin.blockedMs() in 1..300_000)

        // The stored form is "failures:time in ms". Moving the time 300_001 ms back ends the
        // block.
        Store.put("pinFail", "5:${System.currentTimeMillis() - 300_001}")   // the five minutes are over
        assertEquals(0L, ParentalPin.blockedMs())
        assertEquals(4, onEdt { m.unlock("1111") })
        assertNull(onEdt { m.unlock("2468") })
        assertTrue(m.unlocked)
        // After the success, a wrong PIN starts again from 4 attempts left.
        assertEquals(4, onEdt { m.unlock("1111") }, "a right PIN clears the count")
    }
}
