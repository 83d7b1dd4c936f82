/*
 * Covers three paths for favourites. The first fetches another device's list through the portal
 * and merges it into local playlists. The second calls FavShare.apply directly on its placement
 * rules. The third carries favourites, recent, last and lock entries across a provider's renaming,
 * using the name-to-id map a previous run stored. clean removes every store key of playlists 31,
 * 32 and 41, and playlist 41's cached channel file, so runs do not leak into each other.
 */
package eu.torrozo.player

import eu.torrozo.player.core.ChannelRules
import eu.torrozo.player.core.Device
import eu.torrozo.player.core.FavApplyResult
import eu.torrozo.player.core.FavItem
import eu.torrozo.player.core.FavShare
import eu.torrozo.player.core.Json
import eu.torrozo.player.core.Playlist
import eu.torrozo.player.core.Portal
import eu.torrozo.player.core.Store
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class FavouritesTest {
    /**
     * Id 31 matches the "fav.31" key.
     */
    private val home = Playlist(31, "XTREAM", "Doma", "http://127.0.0.1", "jano", "x")
    private val cottage = Playlist(32, "M3U_URL", "Chata", "http://127.0.0.1:9/chata.m3u", "", "")

    @AfterEach
    fun clean() {
        clearStore("device.registered", "playlists", "fav.31", "fav.32", "fav.41", "recent.41", "last.41", "rules.41", "chids.41")
        File(Store.dir, "channels-41.bin").delete()
    }

    @Test
    fun `favourites fetched from another device merge into the playlists they belong to`() {
        Device.registered = true
        Store.putSecret("playlists", Portal.toJson(listOf(home, cottage)))
        Store.put("fav.31", "Jednotka")
        // The same Xtream account written otherwise, on the other device.
        val sameAccount = FavShare.print(Playlist(7, "XTREAM", "Iné", "HTTP://127.0.0.1:80/player_api.php", "jano ", "y"))
        val items = listOf(FavItem(sameAccount, "Iné", "Jednotka"), FavItem(sameAccount, "Iné", "Dvojka"),
            FavItem("ffffffff", "CHATA", "Markíza"), FavItem("ffffffff", "", "Nikde"))
        TestHttp.portal().use { p ->
            p.on("fav_fetch", """{"ok":true,"favorites":${FavShare.encode(items)},"from":"02:11:22:33:44:55","from_label":"Obývačka"}""")
            val m = AppModel()
            onEdt { m.start() }
            // Starts non-null so that assertNull proves the callback actually ran and passed null.
            var error: String? = "none yet"
            m.fetchFavorites("02:11:22:33:44:55", "87654321") { error = it }
            // The fetched list waits in favIncoming until decideIncomingFavorites is called.
            awaitEdt("incoming favourites") { m.favIncoming != null }
            assertNull(error)
            assertEquals(mapOf("02:11:22:33:44:55" to "87654321"), p.calls.filter { it["action"] == "fav_fetch" }.associate { it["from_mac"] to it["from_key"] })

            // applied counts channels added: Dvojka and Markíza. Jednotka, already in fav.31, is
            // not counted and not duplicated.
            assertEquals(FavApplyResult(applied = 2, unmatched = 1), onEdt { m.decideIncomingFavorites(replace = false) })
            assertEquals("Jednotka\nDvojka", Store.get("fav.31"))
            assertEquals("Markíza", Store.get("fav.32"))
            // The model's current list is home's, so the merged names show there too.
            assertEquals(listOf("Jednotka", "Dvojka"), m.favorites)
        }
    }

    @Test
    fun `apply replaces only the lists it fills, and guesses a sole or the current playlist`() {
        val a = Playlist(1, "M3U_URL", "A", "http://a.example/a.m3u", "", "")
        val b = Playlist(2, "M3U_URL", "B", "http://b.example/b.m3u", "", "")
        // Existing favourites per playlist id, as apply receives them.
        val lists = mapOf(1 to listOf("X", "Y"), 2 to listOf("Z"))
        val forA = listOf(FavItem(FavShare.print(a), "", "Y"), FavItem(FavShare.print(a), "", "W"))
        // With replace, a's X and Y give way to the incoming Y and W. b's list is absent from the
        // result because nothing was sent for it.
        assertEquals(mapOf(1 to listOf("Y", "W")) to FavApplyResult(2, 0), FavShare.apply(forA, listOf(a, b), lists, replace = true))

        // Prints that match no playlist and carry no label.
        val foreign = listOf(FavItem("11111111", "", "P"), FavItem("11111111", "", "Q"))
        // With a as the only playlist, the foreign items go to it and are appended after X and Y.
        assertEquals(mapOf(1 to listOf("X", "Y", "P", "Q")) to FavApplyResult(2, 0), FavShare.apply(foreign, listOf(a), lists, false))

        // With several playlists, a foreign recipe goes to the current one when at least half its channels live there.
        val half = listOf("P", "Q", "R", "S").map { FavItem("22222222", "", it) } + listOf("T", "U", "V").map { FavItem("33333333", "", it) }
        // P, Q, R and S come from one recipe and 2 of its 4 (P and Q) are among b's current
        // channels, so all four join b. Of T, U and V only T is there, fewer than half, so those 3
        // stay unmatched.
        assertEquals(mapOf(2 to listOf("Z", "P", "Q", "R", "S")) to FavApplyResult(4, 3),
            FavShare.apply(half, listOf(a, b), lists, false, current = b, currentChannels = listOf("P", "Q", "T")))
    }

    @Test
    fun `a channel the provider renamed keeps its favourite, recent, last and lock entries`() {
        // Channel loading then fetches no community guide over the network.
        noCommunityGuide()
        // srv serves the playlist on a free port, and the portal runs on its fixed test port
        // beside it.
        TestHttp().use { srv -> TestHttp.portal().use {
            // Four channels, of which Dvojka and Trojka carry the same tvg-id "dup".
            srv.on("/list.m3u", """
                |#EXTM3U
                |#EXTINF:-1 tvg-id="jednotka.sk" group-title="SK",Jednotka HD
                |http://s/1
                |#EXTINF:-1 tvg-id="markiza.sk" group-title="SK",Markíza
                |http://s/2
                |#EXTINF:-1 tvg-id="dup" group-title="SK",Dvojka
                |http://s/3
                |#EXTINF:-1 tvg-id="dup" group-title="SK",Trojka
                |http://s/4
                |""".trimMargin())
            Store.putSecret("playlists", Portal.toJson(listOf(Playlist(41, "M3U_URL", "Menovky", srv.base + "/list.m3u", "", ""))))
            // "Dvojka stará" is a name the new list no longer has.
            Store.put("fav.41", "Jednotka\nMarkíza\nDvojka stará")
            Store.put("recent.41", "Markíza\nJednotka\nDvojka")
            Store.put("last.41", "Jednotka")
            Store.put("rules.41", ChannelRules(lockedChannels = setOf("Jednotka")).toJson())
            // What the last run learnt: the ids behind the names. Dvojka and Trojka now share a guide id.
            Store.put("chids.41", """{"Jednotka":"e:jednotka.sk","Dvojka stará":"e:dup"}""")
            val m = AppModel()
            onEdt { m.start() }
            // Renaming happens when the channel list arrives, so the test waits for data.
            awaitEdt("channels") { m.data != null }

            // Dvojka stará's id now belongs to two channels, so it is renamed to neither.
            assertEquals(listOf("Jednotka HD", "Markíza", "Dvojka stará"), m.favorites)
            assertEquals("Jednotka HD\nMarkíza\nDvojka stará", Store.get("fav.41"))
            // "Dvojka" still exists under that name, so it stays, while Jednotka follows its id to
            // "Jednotka HD".
            assertEquals(listOf("Markíza", "Jednotka HD", "Dvojka"), m.recent)
            assertEquals("Jednotka HD", m.lastChannelName)
            assertEquals(setOf("Jednotka HD"), ChannelRules.parse(Store.get("rules.41")).lockedChannels)
            // The map is rewritten under the new names and learns Markíza's id. Dvojka and Trojka
            // get no entry because their id is shared, and "Dvojka stará" keeps its old one.
            assertEquals(mapOf("Jednotka HD" to "e:jednotka.sk", "Markíza" to "e:markiza.sk", "Dvojka stará" to "e:dup"),
                Json.obj(Store.get("chids.41")!!))
        } }
    }
}
