/*
 * Starts a model with a registered device, one stored playlist and one stored favourite, and
 * records what it sends the portal unprompted. snapshots() decodes the favorites parameter of each
 * fav_snapshot request. It keeps only snapshots containing this playlist's print and reduces each
 * to its channel names. The test can then compare the whole sequence of uploads.
 */
package eu.torrozo.player

import eu.torrozo.player.core.Device
import eu.torrozo.player.core.FavShare
import eu.torrozo.player.core.Json
import eu.torrozo.player.core.Playlist
import eu.torrozo.player.core.Portal
import eu.torrozo.player.core.Store
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** What a started model sends the portal on its own. */
class BackgroundTest {
    /**
     * Id 81 is what ties this playlist to the "fav.81" store key.
     */
    private val home = Playlist(81, "M3U_URL", "Doma", "http://127.0.0.1:9/doma.m3u", "", "")

    @AfterEach
    fun clean() = clearStore("device.registered", "playlists", "fav.81", "favSnap")

    @Test
    fun `presence and the favourites snapshot go out after start, and the snapshot again only once the favourites change`() {
        Device.registered = true
        Store.putSecret("playlists", Portal.toJson(listOf(home)))
        Store.put("fav.81", "Jednotka")
        // Cleared again just before start, so the model does not begin with a favSnap value from
        // an earlier run.
        clearStore("favSnap")
        TestHttp.portal().use { p ->
            p.on("ping", """{"ok":true}""").on("fav_snapshot", """{"ok":true}""")
            // Other tests' models may still be running and share this device: only this playlist's snapshots count.
            fun snapshots() = p.calls.filter { it["action"] == "fav_snapshot" }
                .map { c -> FavShare.decode(Json.obj(c["favorites"]!!)) }
                .filter { items -> items.any { it.p == FavShare.print(home) } }
                .map { items -> items.map { it.c } }
            val m = AppModel()
            onEdt { m.start() }

            // Both loops first run 10 s after start.
            awaitEdt("the presence ping") { p.calls.any { it["action"] == "ping" && it["state"] == "on" } }
            awaitEdt("the first snapshot") { snapshots().isNotEmpty() }
            // Saving the favourites uploads them 5 s later, unless the portal already has them.
            onEdt { m.setFavorites(listOf("Jednotka")) }
            // Waits longer than the 5 s upload delay, so a snapshot caused by the unchanged save
            // would already be recorded.
            Thread.sleep(6_000)
            onEdt { m.setFavorites(listOf("Jednotka", "Dvojka")) }
            awaitEdt("the changed snapshot") { snapshots().size > 1 }
            // Exactly two uploads: the one after start and the one after the real change. The
            // identical save in between sent nothing.
            assertEquals(listOf(listOf("Jednotka"), listOf("Jednotka", "Dvojka")), snapshots())
        }
    }
}
