/*
 * Checks how Sources.load turns a playlist into groups, numbered channels and a guide URL. It
 * covers an M3U file read through its URI and an Xtream server served by TestHttp. It also checks
 * how an M3U_URL link to get.php is first tried through the player API and then read as M3U. The
 * expected lists record the parsing rules: first-seen group order with unassigned channels in
 * Ostatné, channels numbered group by group, trimmed names, and live stream URLs built with the
 * percent-encoded credentials.
 */
package eu.torrozo.player.core

import eu.torrozo.player.TestHttp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SourcesTest {

    @Test
    fun `M3U file gives groups in first-seen order, numbered channels and the guide URL`(@TempDir dir: File) {
        // The file mixes cases: a BOM before the header, a mixed-case tvg-ID, an empty tvg-id, a
        // name given only in tvg-name with its group from #EXTGRP, a movie entry, a URL with no
        // #EXTINF, and a second Správy channel after the others.
        val m3u = File(dir, "list.m3u").apply {
            writeText("""
                |${'\uFEFF'}#EXTM3U url-tvg="http://epg.example/guide.xml"
                |#EXTINF:-1 tvg-ID="TA3.sk" group-title="Správy",TA3
                |http://s/ta3
                |#EXTINF:-1 tvg-id="" group-title="Šport, HD",Šport 1
                |http://s/sport1
                |#EXTINF:-1 tvg-name="Film Box",
                |#EXTGRP:Filmy
                |http://s/filmbox
                |#EXTINF:-1 group-title="Filmy",Avatar
                |http://s/movie/u/p/1.mkv
                |http://s/bare.ts
                |#EXTINF:-1 group-title="Správy",Markíza
                |http://s/markiza
                |""".trimMargin())
        }
        val d = Sources.load(Playlist(1, "M3U_URL", "Súbor", m3u.toURI().toString(), "", ""))

        // url-tvg is read from the header line even with the BOM in front of it.
        assertEquals("http://epg.example/guide.xml", d.epgUrl)
        // Groups appear in first-seen order; the URL without #EXTINF lands in Ostatné.
        assertEquals(listOf("Správy", "Šport, HD", "Filmy", "Ostatné"), d.groups)
        // Numbering follows the group order, so the last entry of the file, which belongs to
        // Správy, becomes channel 2. The movie entry is left out, an empty tvg-id becomes null,
        // and the bare URL is named by its last path segment.
        assertEquals(
            listOf(
                Channel(1, "TA3", "Správy", "http://s/ta3", "TA3.sk"),
                Channel(2, "Markíza", "Správy", "http://s/markiza", null),
                Channel(3, "Šport 1", "Šport, HD", "http://s/sport1", null),
                Channel(4, "Film Box", "Filmy", "http://s/filmbox", null),
                Channel(5, "bare.ts", "Ostatné", "http://s/bare.ts", null),
            ),
            d.channels,
        )
    }

    @Test
    fun `Xtream server gives its live channels, guide URL and account`() {
        TestHttp().use { srv ->
            srv.on("get_live_categories", """[{"category_id":"1","category_name":"Správy"},
                {"category_id":2,"category_name":"Šport"},{"category_id":"3","category_name":"Prázdna"}]""")
            // Ids arrive as strings, numbers, a double or not at all; the last stream has no
            // stream_id.
            srv.on("get_live_streams", """[
                {"num":2,"name":"TA3","stream_id":11,"category_id":"1","epg_channel_id":"ta3.sk","tv_archive":1,"tv_archive_duration":"3"},
                {"num":1,"name":" Jednotka ","stream_id":10.0,"category_id":"1","epg_channel_id":null,"tv_archive":0,"tv_archive_duration":"7"},
                {"num":3,"name":"Bez kategórie","stream_id":"13","category_id":"99","epg_channel_id":"null"},
                {"num":4,"name":"Šport 1","stream_id":"12","category_id":"2"},
                {"num":5,"name":"Bez id","category_id":"1"}]""")
            srv.on("/player_api.php", """{"user_info":{"username":"jano","status":"Active","exp_date":"1767225600",
                "max_connections":2,"is_trial":"1"},"server_info":{"timezone":"Europe/Bratislava"}}""")
            val pl = Playlist(2, "XTREAM", "Doma", srv.base + "/player_api.php", "jano", "p&1")
            val base = srv.base

            val d = Sources.load(pl)

            // The empty category Prázdna is dropped, and the stream with an unknown category goes
            // to Ostatné at the end.
            assertEquals(listOf("Správy", "Šport", "Ostatné"), d.groups)
            // Streams are ordered by num within category order. 10.0 becomes 10, the name is
            // trimmed, and the string "null" as an epg id becomes null. The archive days count
            // only when tv_archive is 1: 3 for the first stream, 0 for the one with 7 days but no
            // archive. The stream without stream_id is dropped, and p&1 is encoded as p%261 in
            // every path.
            assertEquals(
                listOf(
                    Channel(1, "Jednotka", "Správy", "$base/live/jano/p%261/10.ts", null, "10", 0),
                    Channel(2, "TA3", "Správy", "$base/live/jano/p%261/11.ts", "ta3.sk", "11", 3),
                    Channel(3, "Šport 1", "Šport", "$base/live/jano/p%261/12.ts", null, "12", 0),
                    Channel(4, "Bez kategórie", "Ostatné", "$base/live/jano/p%261/13.ts", null, "13", 0),
                ),
                d.channels,
            )
            assertEquals("$base/xmltv.php?username=jano&password=p%261", d.epgUrl)
            // The request itself carries the raw password; the encoding applies only to URLs that
            // are built locally.
            assertEquals("p&1", srv.calls.first()["password"])
            // exp_date in seconds becomes milliseconds (×1000), max_connections becomes a string
            // and is_trial "1" becomes true.
            assertEquals(AccountInfo("jano", "Active", 1767225600_000L, "2", true), Sources.accountInfo(pl))
        }
    }

    @Test
    fun `get_php link falls back to its M3U when the API gives no channel list, an XTREAM playlist does not`() {
        TestHttp().use { srv ->
            // Wrong credentials: a real provider answers an object where a list is expected.
            srv.on("get_live_categories", """{"user_info":{"auth":0}}""")
            srv.on("get_live_streams", """{"user_info":{"auth":0}}""")
            srv.on("/get.php", "#EXTM3U\n#EXTINF:-1 group-title=\"SK\",Dvojka\n${srv.base}/live/u/p/2.ts\n")
            val link = Playlist(3, "M3U_URL", "Link", "${srv.base}/get.php?username=u&password=p&type=m3u_plus", "", "")

            // Object answers make the API attempt fail, so load reads the M3U from get.php
            // instead.
            assertEquals(listOf("Dvojka"), Sources.load(link).channels.map { it.name })

            srv.on("get_live_categories", "[]")
            srv.on("get_live_streams", "[]")
            // Empty lists likewise give no channels, so the M3U is still used.
            assertEquals(listOf("Dvojka"), Sources.load(link).channels.map { it.name })

            srv.on("get_live_streams", "{}")
            // Taken as an XTREAM playlist through link.xtream, the same server gets no M3U
            // fallback, and an object where streams are expected throws IllegalArgumentException.
            assertThrows(IllegalArgumentException::class.java) { Sources.load(link.xtream!!) }
        }
    }
}
