/*
 * Wraps an Xtream Codes player_api.php server to fetch film and series catalogs, their details and
 * archived TV listings, and builds direct stream URLs from them. Every API request goes through
 * api() with the encoded credentials. Catalog parsers skip entries without an id and keep the
 * first entry for each id. Archive URLs need the server time zone, which serverTz() fetches once
 * per base and keeps in a companion map shared by all instances. The companion's parsers use no
 * network, so they can run on JSON already fetched.
 */
package eu.torrozo.player.core

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * Xtream Codes VOD + přehrávací archiv.
 * Archiv: endpoint /timeshift/USER/PASS/MINUTY/YYYY-MM-DD:HH-MM/STREAMID.ts
 */
class XtreamVod(playlist: Playlist) {

    /**
     * Every request and stream URL in this class starts with this base, so zones caches time zones
     * under it too.
     */
    private val base = Sources.serverBase(playlist.url)
    /**
     * Query-string form of the credentials for player_api.php; user and pass below are the same
     * encoded values, used as path segments in stream URLs.
     */
    private val auth = "username=${Http.enc(playlist.username)}&password=${Http.enc(playlist.password)}"
    private val user = Http.enc(playlist.username)
    private val pass = Http.enc(playlist.password)

    /**
     * extra is appended as is, so callers must start it with "&" and encode the values themselves.
     */
    private fun api(action: String, extra: String = ""): String =
        Http.getText("$base/player_api.php?$auth&action=$action$extra", 90)

    // --- VOD: filmy ---
    fun movieCategories() = categories(api("get_vod_categories"))

    fun movies(categoryId: String): List<CatalogItem> {
        // Elements that are not objects, or have a blank stream_id, are dropped. The year tries
        // year, then releaseDate, then release_date, keeping the first four characters
        // ("2019-05-03" gives "2019"), and falls back to the name. A missing or non-numeric added
        // becomes 0.
        return Json.arr(api("get_vod_streams", categoryParam(categoryId))).mapNotNull { el ->
            val o = el as? Map<*, *> ?: return@mapNotNull null
            val id = o.str("stream_id").ifBlank { return@mapNotNull null }
            CatalogItem(
                id = id,
                name = o.str("name").trim(),
                poster = o.clean("stream_icon"),
                rating = o.clean("rating"),
                ext = o.str("container_extension").ifBlank { "mp4" },
                year = (o.clean("year") ?: o.clean("releaseDate") ?: o.clean("release_date"))
                    ?.take(4) ?: yearFromName(o.str("name")),
                added = o.str("added").toLongOrNull() ?: 0L,
                category = o.clean("category_id"),
            )
        }.distinctBy { it.id }
    }

    /** get_vod_info: popis filmu */
    fun movieInfo(id: String): MovieInfo {
        // A response without an "info" object gives a MovieInfo whose fields are all null.
        val obj = Json.obj(api("get_vod_info", "&vod_id=${Http.enc(id)}"))
        val info = obj.objOrNull("info") ?: emptyMap()
        return MovieInfo(
            plot = info.clean("plot") ?: info.clean("description"),
            cast = info.clean("cast") ?: info.clean("actors"),
            director = info.clean("director"),
            genre = info.clean("genre"),
            year = (info.clean("releasedate") ?: info.clean("release_date"))?.take(4),
            duration = info.clean("duration"),
            rating = info.clean("rating"),
            backdrop = info.backdrop(),
        )
    }

    /**
     * The extension comes from container_extension, or "mp4" when that is blank, so it must match
     * what the server stores.
     */
    fun movieUrl(item: CatalogItem) = "$base/movie/$user/$pass/${item.id}.${item.ext}"

    // --- VOD: seriály ---
    fun seriesCategories() = categories(api("get_series_categories"))

    fun series(categoryId: String): List<CatalogItem> {
        // Same filtering as movies(), but keyed by series_id. For added, last_modified is
        // preferred over added.
        return Json.arr(api("get_series", categoryParam(categoryId))).mapNotNull { el ->
            val o = el as? Map<*, *> ?: return@mapNotNull null
            val id = o.str("series_id").ifBlank { return@mapNotNull null }
            CatalogItem(
                id = id,
                name = o.str("name").trim(),
                poster = o.clean("cover"),
                rating = o.clean("rating"),
                plot = o.clean("plot"),
                genre = o.clean("genre"),
                year = (o.clean("releaseDate") ?: o.clean("release_date") ?: o.clean("year"))
                    ?.take(4) ?: yearFromName(o.str("name")),
                added = o.str("last_modified").toLongOrNull() ?: o.str("added").toLongOrNull() ?: 0,
                category = o.clean("category_id"),
            )
        }.distinctBy { it.id }
    }

    /**
     * Parsing is in the companion, so the same code can be run on JSON that did not come from the
     * network.
     */
    fun seriesInfo(id: String) =
        parseSeriesInfo(Json.obj(api("get_series_info", "&series_id=${Http.enc(id)}")))

    fun episodeUrl(e: Episode) = "$base/series/$user/$pass/${e.id}.${e.ext}"

    // --- Přehrávací archiv TV ---
    /**
     * epg_listings z get_simple_data_table. Budoucí pořady se vynechávají; skončený
     * pořad se vynechá jen tehdy, když má pole "has_archive" a to není "1".
     */
    fun archive(streamId: String): List<ArchiveItem> {
        // Each listing needs numeric start and stop timestamps in seconds. Both are turned into
        // milliseconds before being compared with now.
        val json = Json.obj(api("get_simple_data_table", "&stream_id=${Http.enc(streamId)}"))
        val now = System.currentTimeMillis()
        return json.listOrEmpty("epg_listings").mapNotNull { el ->
            val e = el as? Map<*, *> ?: return@mapNotNull null
            val start = (e.str("start_timestamp").toLongOrNull() ?: return@mapNotNull null) * 1000
            val stop = (e.str("stop_timestamp").toLongOrNull() ?: return@mapNotNull null) * 1000
            // A programme that is running now (start at or before now, stop after now) is kept
            // whatever has_archive says.
            if (start > now) return@mapNotNull null                            // budoucí nemá smysl
            // skončený pořad s has_archive jiným než "1" archiv nemá
            if (stop <= now && e.containsKey("has_archive") && e.str("has_archive") != "1")
                return@mapNotNull null
            // Blank descriptions become null. The result is ordered by start, ascending.
            ArchiveItem(start, stop, b64(e.str("title")), b64(e.str("description")).ifBlank { null })
        }.sortedBy { it.start }
    }

    // Časové pásmo serveru ze server_info, ve kterém se zadává začátek /timeshift/;
    // pamatuje se podle base.
    private fun serverTz(): TimeZone = zones.getOrPut(base) {
        // chyba nebo prázdné timezone → systémové pásmo
        val tz = runCatching {
            // Any failure here is swallowed and becomes null, which the next line turns into the
            // system time zone.
            Json.obj(Http.getText("$base/player_api.php?$auth", 20))
                .objOrNull("server_info")?.str("timezone")
        }.getOrNull()
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
        if (tz.isNullOrBlank()) TimeZone.getDefault() else TimeZone.getTimeZone(tz)
    }

    /**
     * Adresa archivního streamu od zvolené minuty pořadu (počítáno od minuty před
     * začátkem pořadu, zaokrouhleno dolů na celou minutu) a posun začátku streamu
     * od toho okamžiku v ms. Čas v adrese je v zóně serveru.
     */
    fun archiveUrlAt(streamId: String, item: ArchiveItem, fromMs: Long): Pair<String, Long> {
        // A new formatter is made on every call, set to the server zone, because the timeshift
        // path expects server-local time.
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = serverTz() }
        // The stream is requested from ARCHIVE_LEAD_MS before the listed start.
        val wallStart = item.start - ARCHIVE_LEAD_MS
        // Nejpozději předchozí celá minuta — budoucí čas se nežádá.
        val latest = (System.currentTimeMillis() - 60_000) / 60000 * 60000
        // With wallStart at 10:00:00 and fromMs 150000, 10:02:30 is rounded down to 10:02:00,
        // unless latest is earlier. A negative fromMs counts as 0.
        val startMs = minOf((wallStart + fromMs.coerceAtLeast(0)) / 60000 * 60000, latest)
        // Length in minutes from startMs to the programme's stop, plus 5, and at least 1. From
        // 10:02 to a stop at 11:00 this gives 58 + 5 = 63.
        val minutes = ((item.stop - startMs) / 60000 + 5).coerceAtLeast(1)
        val url = "$base/timeshift/$user/$pass/$minutes/${fmt.format(startMs)}/$streamId.ts"
        // The second value is how far the stream start lies after wallStart (120000 in the example
        // above). It is 0 if the latest cap moved the start earlier.
        return url to (startMs - wallStart).coerceAtLeast(0)
    }

    /** category_id == "*" = bez filtru kategorie. */
    private fun categoryParam(id: String): String =
        if (id == ALL_CATEGORY) "" else "&category_id=${Http.enc(id)}"

    /**
     * Categories with a blank id are dropped, and a blank name shows as "—".
     */
    private fun categories(json: String): List<VodCategory> =
        Json.arr(json).mapNotNull { el ->
            val c = el as? Map<*, *> ?: return@mapNotNull null
            val id = c.str("category_id").ifBlank { return@mapNotNull null }
            VodCategory(id, c.str("category_name").trim().ifBlank { "—" })
        }

    companion object {
        // Časová pásma serverů podle base URL
        private val zones = ConcurrentHashMap<String, TimeZone>()

        /** Rok v názvu VOD ("Film (2023)", "… [1999]") jako záchranná síť k chybějícímu "year". */
        private val YEAR_IN_NAME = Regex("[(\\[]((?:19|20)\\d{2})[)\\]]")
        /**
         * Only a 19xx or 20xx year inside () or [] matches, and the first such match wins: "Film
         * (2023)" gives "2023", but a bare "2023" gives null.
         */
        fun yearFromName(name: String): String? = YEAR_IN_NAME.find(name)?.groupValues?.get(1)

        /** Čistý parser odpovědi get_series_info, žádná síť. */
        fun parseSeriesInfo(json: Map<String, Any?>): SeriesInfo {
            // "episodes" may be an object of season → list or a plain list of lists. In the list
            // form there is no season key, so each episode's own season, or 1, is used.
            val info = json.objOrNull("info") ?: emptyMap()
            val map = LinkedHashMap<Int, MutableList<Episode>>()
            when (val eps = json["episodes"]) {
                is Map<*, *> -> eps.forEach { (k, v) ->
                    (v as? List<*>)?.let { addEpisodes(map, k.toString().toIntOrNull(), it) }
                }
                is List<*> -> eps.forEach { (it as? List<*>)?.let { l -> addEpisodes(map, null, l) } }
            }
            // Seasons are sorted ascending and episodes by number, so the order the server sent
            // does not matter.
            val episodes = map.toSortedMap().mapValues { (_, v) -> v.sortedBy { it.number } }
            return SeriesInfo(
                plot = info.clean("plot"),
                cast = info.clean("cast"),
                genre = info.clean("genre"),
                year = (info.clean("releaseDate") ?: info.clean("release_date"))?.take(4),
                rating = info.clean("rating"),
                backdrop = info.backdrop() ?: info.clean("cover"),
                seasons = episodes.keys.toList(),
                episodes = episodes,
            )
        }

        /** backdrop_path je u Xtream polí často seznam URL → vezmi první platnou. */
        private fun Map<*, *>.backdrop(): String? =
            (this["backdrop_path"] as? List<*>)?.firstOrNull()?.toString()?.takeIf { it.startsWith("http") }
                ?: clean("backdrop_path")?.takeIf { it.startsWith("http") }
                ?: clean("movie_image")

        /** EPG archivu posílá texty v base64; nejde-li dekódovat, vrací se vstup. */
        fun b64(text: String): String = runCatching {
            // String(bytes) uses the platform default charset. A decode failure returns the
            // original text, and either result is trimmed.
            String(Base64.getMimeDecoder().decode(text))
        }.getOrDefault(text).trim()

        /**
         * Appends each valid episode to the list for its season, creating that list the first time
         * the season appears.
         */
        private fun addEpisodes(map: LinkedHashMap<Int, MutableList<Episode>>, seasonKey: Int?, list: List<*>) {
            list.forEachIndexed { i, el ->
                val e = el as? Map<*, *> ?: return@forEachIndexed
                val id = e.str("id").ifBlank { return@forEachIndexed }
                // An episode's own "season" field wins over the key it was grouped under, and 1 is
                // the last fallback.
                val season = e.int("season", seasonKey ?: 1)
                val info = e.objOrNull("info") ?: emptyMap()
                // When episode_num is missing, the number is the position in the list plus one, so
                // the third element becomes episode 3.
                map.getOrPut(season) { mutableListOf() } += Episode(
                    id = id,
                    season = season,
                    number = e.int("episode_num", i + 1),
                    title = e.str("title").trim(),
                    ext = e.str("container_extension").ifBlank { "mp4" },
                    plot = info.clean("plot"),
                    duration = info.clean("duration"),
                    image = info.clean("movie_image"),
                )
            }
        }
    }
}
