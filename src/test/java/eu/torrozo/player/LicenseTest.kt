/*
 * Checks how the cached licence and the portal's answer decide between the MAIN and EXPIRED
 * screens. started() stores the cached licence before the model starts, so the first screen comes
 * from the cache alone. checkLicense then asks the portal, and the test waits on the event thread
 * for the answer to be applied and written back to the store.
 */
package eu.torrozo.player

import eu.torrozo.player.core.Json
import eu.torrozo.player.core.LicenseInfo
import eu.torrozo.player.core.Playlist
import eu.torrozo.player.core.Portal
import eu.torrozo.player.core.Store
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.LocalDate

class LicenseTest {
    /**
     * Taken when the test instance is created, and all cached dates are built from it.
     */
    private val today = LocalDate.now()

    @BeforeEach
    fun stored() {
        Store.putSecret("playlists", Portal.toJson(listOf(Playlist(61, "M3U_URL", "Doma", "http://127.0.0.1:9/doma.m3u", "", ""))))
    }

    @AfterEach
    fun clean() = clearStore("playlists", "license")

    /**
     * Stored before start, so the model reads it at start.
     */
    private fun started(cached: LicenseInfo) = AppModel().also { m ->
        Store.put("license", Portal.licenseToJson(cached))
        onEdt { m.start() }
    }

    @Test
    fun `a licence the portal refuses turns the main screen into the Expired screen`() {
        TestHttp.portal().use { p ->
            p.on("license", """{"ok":true,"license":"TRIAL","until":"2024-01-31","days_left":0,"valid":false}""")
            // The cached licence still holds on its last day.
            val m = started(LicenseInfo(false, "$today", 0, true))
            // A licence whose until date is today still counts as valid.
            assertEquals(Screen.MAIN, m.screen)

            // Returns before the answer is applied, hence the wait below.
            m.checkLicense()

            awaitEdt("Expired screen") { m.screen == Screen.EXPIRED }
            // The portal's date and its valid=false replace the cached values.
            val refused = LicenseInfo(false, "2024-01-31", 0, false)
            assertEquals(refused, m.license)
            // The stored copy parses back to the same licence, so the next start also opens on
            // Expired.
            assertEquals(refused, Portal.parseLicense(Json.obj(Store.get("license")!!)))
        }
    }

    @Test
    fun `a cached licence lapsed a day ago starts on the Expired screen, and a check that finds it renewed goes on`() {
        TestHttp.portal().use { p ->
            val m = started(LicenseInfo(false, "${today.minusDays(1)}", 2, true))
            assertEquals(Screen.EXPIRED, m.screen)
            // The date wins: days left becomes 0 and valid becomes false.
            assertEquals(LicenseInfo(false, "${today.minusDays(1)}", 0, false), m.license)

            // Registered only now, so any licence request before this point got the 404 answer.
            p.on("license", """{"ok":true,"license":"TRIAL","until":"${today.plusDays(30)}","days_left":30,"valid":true}""")
            m.checkLicense()
            awaitEdt("main screen") { m.screen == Screen.MAIN }
        }
    }
}
