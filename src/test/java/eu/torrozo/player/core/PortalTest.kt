/*
 * Checks the portal client against a local server from TestHttp.portal(). Each test maps action
 * names either to canned JSON or to handlers that return a status and a body. It then calls
 * Portal, or AppModel.refreshPortal, and inspects the parsed results or the recorded calls and
 * actions. The last two tests start with Device.registered set and follow AppModel from the
 * playlists request to the screen it settles on. clean() removes the stored registration flag,
 * playlists and index afterwards, so none of this state reaches later tests.
 */
package eu.torrozo.player.core

import eu.torrozo.player.AppModel
import eu.torrozo.player.Screen
import eu.torrozo.player.TestHttp
import eu.torrozo.player.awaitEdt
import eu.torrozo.player.clearStore
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class PortalTest {
    private val mac = "02:AA:BB:CC:DD:EE"
    private val key = "12345678"
    // Unreachable, so the channel load that a new playlist starts fails at once.
    private val home = Playlist(51, "M3U_URL", "Doma", "http://127.0.0.1:9/doma.m3u", "", "")

    @AfterEach
    fun clean() = clearStore("device.registered", "playlists", "plIndex")

    @Test
    fun `register, playlists and licence answers are read as the portal sends them`() {
        TestHttp.portal().use { p ->
            p.on("register", """{"ok":true}""")
            // Values shaped as the portal sends them: an id as a string or a number, a padded url
            // and username, and an empty name.
            p.on("playlists", """{"ok":true,"playlists":[
                {"id":"5","type":"XTREAM","name":"Doma","url":" http://tv.example:8080 ","username":" jano ","password":" x "},
                {"id":2,"type":"M3U_URL","name":"","url":"http://m.example/a.m3u"}]}""")
            p.on("license", """{"ok":true,"license":"LIFETIME","until":null,"valid":true}""")

            Portal.register(mac, key)
            // url and username are trimmed but the password keeps its spaces, and an empty name
            // becomes Playlist followed by the id.
            assertEquals(
                listOf(
                    Playlist(5, "XTREAM", "Doma", "http://tv.example:8080", "jano", " x "),
                    Playlist(2, "M3U_URL", "Playlist 2", "http://m.example/a.m3u", "", ""),
                ),
                Portal.playlists(mac, key),
            )
            assertEquals(LicenseInfo(true, null, null, true), Portal.license(mac, key))
            // Every call sends its action together with mac and key; the first recorded call is
            // register's.
            assertEquals(mapOf("action" to "register", "mac" to mac, "key" to key), p.calls.first())
        }
    }

    @Test
    fun `portal errors reach the caller with their text and reason`() {
        fun assertError(message: String, reason: String?, call: () -> Unit) {
            // The message and the reason are compared as one pair, so a wrong reason fails even
            // when the text is right.
            val e = assertThrows(PortalException::class.java, call)
            assertEquals(message to reason, e.message to e.reason)
        }
        TestHttp.portal().use { p ->
            p.on("register", """{"ok":false,"error":"Neplatný kľúč","reason":"key"}""")
            // A 429 with no error text gets a generic message and the reason limit.
            p.on("playlists") { 429 to """{"ok":false}""" }
            // A non-JSON body under 502 gets the not-responding message and no reason.
            p.on("license") { 502 to "<html>Bad gateway</html>" }
            // A JSON array where an object is expected counts as no answer, even with status 200.
            p.on("ping", "[]")
            assertError("Neplatný kľúč", "key") { Portal.register(mac, key) }
            assertError("Chyba portálu (HTTP 429).", "limit") { Portal.playlists(mac, key) }
            assertError("Portál neodpovedá (HTTP 502).", null) { Portal.license(mac, key) }
            assertError("Portál neodpovedá (HTTP 200).", null) { Portal.ping(mac, key, true) }
        }
        // use has closed the server by now, so the same call meets nothing listening and reports
        // the reason network.
        assertError("Portál je nedostupný – skontroluj internet.", "network") { Portal.register(mac, key) }
    }

    @Test
    fun `a device the portal no longer knows registers again and gets its playlists`() {
        Device.registered = true
        TestHttp.portal().use { p ->
            var asked = 0
            // The first playlists answer says the device is unknown; later ones return the home
            // playlist encoded by Portal.toJson.
            p.on("playlists") {
                if (asked++ == 0) 200 to """{"ok":false,"error":"Zariadenie nie je zaregistrované."}"""
                else 200 to """{"ok":true,"playlists":${Portal.toJson(listOf(home))}}"""
            }
            p.on("register", """{"ok":true}""")
            val m = AppModel()
            m.refreshPortal()

            awaitEdt("playlists") { m.playlists.isNotEmpty() }
            // The exact order shows one register between two playlists requests, and nothing more.
            assertEquals(listOf("playlists", "register", "playlists"), p.actions().filter { it == "playlists" || it == "register" })
            assertEquals(listOf(home), m.playlists)
            assertEquals(Screen.MAIN, m.screen)
            // The playlists are also saved as the secret playlists and parse back to the same
            // list.
            assertEquals(listOf(home), Portal.parsePlaylists(Json.arr(Store.getSecret("playlists")!!)))
        }
    }

    @Test
    fun `any other portal error shows on the pairing screen without registering again`() {
        Device.registered = true
        TestHttp.portal().use { p ->
            p.on("playlists", """{"ok":false,"error":"Portál má údržbu."}""")
            val m = AppModel()
            m.refreshPortal()

            awaitEdt("pairing screen") { m.screen == Screen.PAIRING }
            assertEquals("Portál má údržbu.", m.portalMessage)
            // No register follows the error, and the missing secret shows nothing was stored.
            assertEquals(listOf("playlists"), p.actions().filter { it == "playlists" || it == "register" })
            assertNull(Store.getSecret("playlists"))
        }
    }
}
