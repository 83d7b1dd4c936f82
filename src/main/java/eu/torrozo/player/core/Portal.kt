package eu.torrozo.player.core

/**
 * Klient portála. Endpointy vracajú JSON:
 * {"ok":true, ...} alebo {"ok":false,"error":"...","reason":"..."}.
 */
object Portal {
    /** Verejná adresa portála pre UI (text pre ľudí bez odkazu). */
    const val DISPLAY_URL = "portal-host.example/portal"

    /**
     * Produkčná adresa je pevne vnútri aplikácie. Prebiť ju vie len dev
     * prepínač cez ARXON_PORTAL – a to iba https adresou alebo http adresou
     * na localhost / 127.0.0.1.
     */
    val BASE_URL: String = devPortal() ?: "https://portal-host.example/portal"

    /** Dev override adresy portála zo systémového env-premenného; bez neho null. */
    private fun devPortal(): String? {
        // Trailing slashes are trimmed so that "$BASE_URL/api.php" never gets a double slash. A
        // blank variable trims to "", fails both tests and falls back to production.
        val raw = System.getenv("ARXON_PORTAL")?.trim()?.trimEnd('/') ?: return null
        val ok = raw.startsWith("https://") ||
            Regex("^http://(localhost|127\\.0\\.0\\.1)(:\\d+)?(/.*)?$").matches(raw)
        return if (ok) raw else null
    }

    /** Zaevidovanie zariadenia. Pri nedostupnosti / chybe portála vyhodí výnimku. */
    fun register(mac: String, key: String) {
        post("register", mapOf("mac" to mac, "key" to key))
    }

    fun playlists(mac: String, key: String): List<Playlist> =
        parsePlaylists(post("playlists", mapOf("mac" to mac, "key" to key)).listOrEmpty("playlists"))

    fun license(mac: String, key: String): LicenseInfo =
        parseLicense(post("license", mapOf("mac" to mac, "key" to key)))

    fun ping(mac: String, key: String, on: Boolean) {
        post("ping", mapOf("mac" to mac, "key" to key, "state" to if (on) "on" else "off"))
    }

    /** Verzia klienta na portáli (podľa appky, predvolene "windows"). */
    fun version(app: String = "windows"): UpdateInfo {
        // Sends no mac or key. post still adds hw when known.
        val j = post("version", mapOf("app" to app))
        return UpdateInfo(
            versionCode = j.int("versionCode"),
            versionName = j.str("versionName"),
            url = j.str("url"),
            notes = j.str("notes"),
            minVersionCode = j.int("minVersionCode"),
            // Očakávané SHA-256, orezané a malými písmenami.
            sha256 = j.str("sha256").trim().lowercase(),
        )
    }

    /** Zrkadľová záloha obľúbených na účet. */
    fun favSnapshot(mac: String, key: String, favorites: String) {
        post("fav_snapshot", mapOf("mac" to mac, "key" to key, "favorites" to favorites))
    }

    /** Vlož obľúbené do zdieľacieho koša adresáta. Vráti počet vložených kanálov. */
    fun favSend(
        mac: String, key: String,
        toMac: String, toKey: String, favorites: String,
    ): Int = post("fav_send", mapOf(
        "mac" to mac, "key" to key,
        "to_mac" to toMac, "to_key" to toKey, "favorites" to favorites,
    )).int("count")

    /**
     * Prevzatie záznamov účtu z explicitne zadaného zariadenia (from_mac+from_key),
     * vždy s údajmi o zdroji (`from` a `from_label`).
     */
    fun favFetch(
        mac: String, key: String, fromMac: String, fromKey: String,
    ): FavIncoming {
        val j = post("fav_fetch", mapOf(
            "mac" to mac, "key" to key,
            "from_mac" to fromMac, "from_key" to fromKey,
        ))
        return FavIncoming(
            items = FavShare.decode(j.objOrNull("favorites")),
            from = j.str("from"),
            fromLabel = j.str("from_label"),
            inbox = false,
        )
    }

    /** Automatické doručenie obľúbených ("inbox"); bez záznamov vráti null. */
    fun favInbox(mac: String, key: String): FavIncoming? {
        val j = post("fav_inbox", mapOf("mac" to mac, "key" to key))
        val favs = FavShare.decode(j.objOrNull("favorites"))
        // An empty delivery returns null, and its sender fields are ignored.
        if (favs.isEmpty()) return null
        return FavIncoming(
            items = favs,
            from = j.str("from"),
            fromLabel = j.str("from_label"),
            inbox = true,
        )
    }

    /** Explicitné vymazanie schránky. */
    fun favInboxClear(mac: String, key: String) {
        post("fav_inbox_clear", mapOf("mac" to mac, "key" to key))
    }

    /** Nízko-úrovňové volanie endpointu (na admin / diagnostiku). */
    fun raw(action: String, params: Map<String, String>): Map<String, Any?> =
        post(action, params)

    // ---- interné -------------------------------------------------------

    private fun post(action: String, params: Map<String, String>): Map<String, Any?> {
        val resp = try {
            // "hw" = HW ID zariadenia, ak ho volajúci už neposlal.
            val hw = Device.hw
            // An "hw" value sent by the caller is kept. The device one is added only when it
            // exists.
            val full = if (hw != null && !params.containsKey("hw")) params + ("hw" to hw) else params
            Http.postForm(
                "$BASE_URL/api.php",
                mapOf("action" to action) + full
            )
        } catch (e: Exception) {
            // Every failure of the request itself is reported with reason "network".
            throw PortalException("Portál je nedostupný – skontroluj internet.", "network")
        }
        // A body that is not a JSON object fails with the HTTP status and no reason.
        val j = runCatching { Json.obj(resp.second) }.getOrNull()
            ?: throw PortalException("Portál neodpovedá (HTTP ${resp.first}).")
        if (!j.bool("ok")) {
            throw PortalException(
                j.str("error", "Chyba portálu (HTTP ${resp.first})."),
                j.str("reason").ifBlank { if (resp.first == 429) "limit" else "" }.ifBlank { null },
            )
        }
        return j
    }

    @Suppress("UNCHECKED_CAST")
    fun parsePlaylists(arr: List<Any?>): List<Playlist> =
        arr.mapIndexedNotNull { i, item ->
            (item as? Map<String, Any?>)?.let { o ->
                Playlist(
                    id = o.int("id"),
                    type = o.str("type"),
                    name = o.str("name").ifBlank { "Playlist ${i + 1}" },
                    url = o.str("url").trim(),
                    username = o.str("username").trim(),
                    password = o.str("password"),
                )
            }
        }

    /** Zápis playlistov do JSON. */
    fun toJson(playlists: List<Playlist>): String = Json.write(playlists.map { p ->
        linkedMapOf(
            "id" to p.id, "type" to p.type, "name" to p.name,
            "url" to p.url, "username" to p.username, "password" to p.password,
        )
    })

    fun parseLicense(j: Map<String, Any?>): LicenseInfo {
        val lic = j.str("license").equals("LIFETIME", true)
        // Both a blank value and the literal "null" mean no end date.
        val until = j.str("until").takeIf { it.isNotBlank() && it != "null" }
        // A missing or null days_left stays null, while 0 stays 0.
        val days = if (j["days_left"] == null) null else j.int("days_left")
        return LicenseInfo(lic, until, days, j.bool("valid"))
    }

    fun licenseToJson(info: LicenseInfo): String = Json.write(
        linkedMapOf(
            "license" to if (info.lifetime) "LIFETIME" else "TRIAL",
            "until" to info.until,
            "days_left" to info.daysLeft,
            "valid" to info.valid,
        )
    )
}
