/*
 * Checks XMLTV guide handling. at() formats times relative to the moment the test instance was
 * built, and show() writes one programme element with two titles. The tests feed this XML either
 * to Epg.load, from a gzipped file URI filtered down to a playlist's channels, or to Epg.parse
 * from a stream. now, next and programmes are then checked against fixed hour offsets, so the
 * outcome depends on when the test runs only through now.
 */
package eu.torrozo.player.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

class EpgTest {
    private val hour = 3_600_000L
    /**
     * Captured once per test instance, so every at() call in a test shares one reference moment.
     */
    private val now = System.currentTimeMillis()

    /** An XMLTV time [h] hours from now, in the +0200 zone (or UTC without a zone when [utc]). */
    private fun at(h: Double, utc: Boolean = false): String {
        // Zoned times carry a numeric offset after a space; the utc form has none, so the parser
        // must read it as UTC, which the check on the second channel's start confirms.
        val f = SimpleDateFormat(if (utc) "yyyyMMddHHmmss" else "yyyyMMddHHmmss Z", Locale.US)
        f.timeZone = TimeZone.getTimeZone(if (utc) "UTC" else "GMT+2")
        // Example: h = -0.5 subtracts 1 800 000 ms from now before formatting.
        return f.format(now + (h * hour).toLong())
    }

    private fun show(ch: String, from: Double, to: Double, title: String, utc: Boolean = false) =
        """<programme channel="$ch" start="${at(from, utc)}" stop="${at(to, utc)}"><title>$title</title><title>Iný</title></programme>"""

    private val markiza = Channel(1, "Markíza", "SK", "u1", "markiza.sk")
    /**
     * The last argument is the guide id; this channel has none, so it can only match the guide by
     * display name.
     */
    private val erste = Channel(2, "Das Erste", "DE", "u2", null)
    private val ta3 = Channel(3, "TA3", "SK", "u3", "ta3.sk")

    @Test
    fun `a gzipped guide keeps the playlist's channels by id or name and answers now and next`(@TempDir dir: File) {
        val xml = """<?xml version="1.0" encoding="UTF-8"?><tv>
            <channel id="Markiza.SK"><display-name>Markíza HD</display-name></channel>
            <channel id="ARD.de"><display-name>DE: Das Erste HD</display-name></channel>
            <channel id="cnn.us"><display-name>CNN</display-name></channel>
            ${show("Markiza.SK", 1.0, 2.0, "Neskôr")}
            ${show("Markiza.SK", -3.0, -1.0, "Skončené")}
            ${show("Markiza.SK", -0.5, 1.0, "Teraz")}
            ${show("Markiza.SK", 30.0, 31.0, "Pozajtra")}
            ${show("ARD.de", -1.0, 1.0, "Tagesschau", utc = true)}
            ${show("cnn.us", -1.0, 1.0, "News")}
            </tv>"""
        val gz = File(dir, "guide.xml.gz")
        GZIPOutputStream(gz.outputStream()).use { it.write(xml.toByteArray()) }

        val epg = Epg.load(gz.toURI().toString(), EpgFilter.of(listOf(markiza, erste, ta3)))

        // Two guide channels match, one by an id that differs only in case and one by a display
        // name that has extra text around it; the guide channel with no playlist match is not
        // kept.
        assertEquals(2, epg.channelCount)
        // Shows that ended an hour ago and shows 30 hours ahead are dropped, and the rest come
        // back sorted by start rather than in file order.
        assertEquals(listOf("Teraz", "Neskôr"), epg.programmes(markiza).map { it.title })
        assertEquals("Teraz", epg.now(markiza)?.title)
        assertEquals("Neskôr", epg.next(markiza)?.title)
        // The show written in UTC starts an hour before now; the 1000 ms tolerance absorbs the
        // milliseconds that the format drops.
        assertEquals((now - hour).toDouble(), epg.now(erste)!!.start.toDouble(), 1000.0)
        assertNull(epg.now(ta3))
        // A channel that the filter left out gives an empty list, not an error.
        assertEquals(emptyList<Programme>(), epg.programmes(Channel(4, "CNN", "US", "u4", null)))
    }

    @Test
    fun `the community guide only fills channels the provider guide lacks`() {
        // Parsed without a filter (null); the lowercase ids here match the playlist channels'
        // guide ids directly.
        fun guide(vararg shows: String) =
            Epg.parse("<tv>${shows.joinToString("")}</tv>".byteInputStream(), null)
        val provider = guide(show("markiza.sk", -1.0, 1.0, "Od poskytovateľa"))
        val community = guide(show("markiza.sk", -1.0, 1.0, "Komunitné"), show("ta3.sk", -1.0, 1.0, "Správy TA3"))

        // Per channel, the provider's programmes win; the community guide only fills channels the
        // provider has nothing for.
        val epg = provider.withFallback(community)

        assertEquals("Od poskytovateľa", epg.now(markiza)?.title)
        assertEquals("Správy TA3", epg.now(ta3)?.title)
    }
}
