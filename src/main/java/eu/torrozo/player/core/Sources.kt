/*
 * Turns a playlist into ChannelData (ordered group names, channels numbered from 1, optional EPG
 * URL), either through an Xtream-style player_api.php or by parsing an M3U stream. load chooses
 * the path: without xtream credentials only M3U is read, with isXtream set only the API is used,
 * and otherwise the API result counts only if it succeeds with at least one channel, else the
 * playlist URL is read as M3U. Both paths sort channels by group order before numbering them, and
 * serverBase gives the API calls and accountInfo a common base URL.
 */
package eu.torrozo.player.core

import java.io.InputStream

/** Loads a playlist: tries the Xtream Codes API first, falling back to M3U parsing. */
object Sources {

    fun load(playlist: Playlist): ChannelData {
        val xt = playlist.xtream
        if (xt == null) return loadM3u(playlist)
        // With isXtream set, an API failure propagates out of load instead of falling back to M3U.
        if (playlist.isXtream) return loadXtream(xt)
        // Try the Xtream API, fall back to M3U under the same URL
        return runCatching { loadXtream(xt) }
            .getOrNull()
            ?.takeIf { it.channels.isNotEmpty() }
            ?: loadM3u(playlist)
    }

    private fun loadXtream(p: Playlist): ChannelData {
        val base = serverBase(p.url)
        val q = "username=${Http.enc(p.username)}&password=${Http.enc(p.password)}"

        // Keeps categories in server order; a blank name becomes "Ostatné", and a repeated
        // category_id overwrites the earlier name.
        val cats = LinkedHashMap<String, String>()
        val catsJson = Json.arr(Http.getText("$base/player_api.php?$q&action=get_live_categories"))
        for (c in catsJson) (c as? Map<*, *>)?.let {
            cats[it.str("category_id")] = it.str("category_name").ifBlank { "Ostatné" }
        }

        // Holds stream fields until the final order is known, because channel numbers are assigned
        // only after sorting.
        data class Raw(val num: Int, val name: String, val group: String, val id: String, val epg: String?, val archive: Int)

        val raws = ArrayList<Raw>()
        val streams = Json.arr(Http.getText("$base/player_api.php?$q&action=get_live_streams"))
        streams.forEachIndexed { i, any ->
            val s = any as? Map<*, *> ?: return@forEachIndexed
            val id = s.str("stream_id")
            /**
             * A stream without stream_id is dropped, since the id forms the stream URL.
             */
            if (id.isBlank()) return@forEachIndexed
            /**
             * i + 1 is passed as the fallback number; archive days count only when tv_archive is
             * "1", and an epg_channel_id of the text "null" is treated as absent.
             */
            raws += Raw(
                num = s.int("num", i + 1),
                name = s.str("name").trim(),
                group = cats[s.str("category_id")] ?: "Ostatné",
                id = id,
                epg = s.str("epg_channel_id").takeIf { !it.isBlank() && it != "null" },
                archive = if (s.str("tv_archive") == "1") s.str("tv_archive_duration").toIntOrNull() ?: 0 else 0,
            )
        }

        val used = raws.mapTo(HashSet()) { it.group }
        // Category order comes first, then groups seen only in streams; unused categories are
        // removed. Example: categories News, Sport, Kids with streams in Kids, News and an unknown
        // id give News, Kids, Ostatné.
        val orderedGroups = (cats.values + raws.map { it.group }).distinct().filter { it in used }
        val order = orderedGroups.withIndex().associate { it.value to it.index }
        // Sorts by group position, then by the provider's num inside a group.
        val sorted = raws.sortedWith(compareBy({ order[it.group] ?: Int.MAX_VALUE }, { it.num }))
        val user = Http.enc(p.username)
        val pass = Http.enc(p.password)
        // num only orders channels; the final numbers run 1..n over the sorted list.
        val channels = sorted.mapIndexed { i, r ->
            Channel(
                number = i + 1, name = r.name, group = r.group,
                streamUrl = "$base/live/$user/$pass/${r.id}.ts",
                epgId = r.epg, streamId = r.id, archiveDays = r.archive,
            )
        }

        val epg = "$base/xmltv.php?$q"
        return ChannelData(orderedGroups, channels, epg)
    }

    /** Fetches provider account info (status, expiry, connections) from the Xtream API. */
    fun accountInfo(playlist: Playlist): AccountInfo? {
        val p = playlist.xtream ?: return null
        val base = serverBase(p.url)
        val json = Json.obj(
            Http.getText("$base/player_api.php?username=${Http.enc(p.username)}&password=${Http.enc(p.password)}", 20)
        )
        val user = json.objOrNull("user_info") ?: return null
        return AccountInfo(
            username = user.str("username").ifBlank { p.username },
            status = user.str("status").takeIf { !it.isBlank() },
            expiresAt = user.str("exp_date").toLongOrNull()?.let { it * 1000 },
            maxConnections = user.str("max_connections").takeIf { !it.isBlank() },
            trial = user.str("is_trial") == "1",
        )
    }

    private fun loadM3u(p: Playlist): ChannelData {
        Http.getStream(p.url).use { input -> return parseM3u(input) }
    }

    /** Parses an M3U/M3U8 playlist stream into channels, streaming line by line. */
    fun parseM3u(input: InputStream): ChannelData {
        var epgUrl: String? = null
        val groups = LinkedHashSet<String>()
        val channels = ArrayList<Channel>()
        // Metadata from the last #EXTINF waits here for the next URL line and is cleared after it.
        var name: String? = null; var group: String? = null; var epg: String? = null

        input.bufferedReader().useLines { lines ->
            for (raw in lines) {
                // The byte order mark is removed only after trimming, so it is stripped only when
                // it begins the line.
                val line = raw.trim().removePrefix("\uFEFF")
                if (line.isEmpty()) continue
                when {
                    line.startsWith("#EXTM3U") -> {
                        val h = attributes(line)
                        // url-tvg wins over x-tvg-url; attribute keys are already lowercased.
                        epgUrl = h["url-tvg"] ?: h["x-tvg-url"]
                    }
                    line.startsWith("#EXTINF") -> {
                        val a = attributes(line)
                        val title = titleOf(line)
                        name = title.ifBlank { a["tvg-name"].orEmpty() }
                        group = a["group-title"]?.takeIf { it.isNotBlank() }
                        epg = a["tvg-id"]?.takeIf { it.isNotBlank() }
                    }
                    // #EXTGRP applies only when group-title set no group.
                    line.startsWith("#EXTGRP:") -> if (group == null) group = line.substringAfter(':').trim()
                    line.startsWith("#") -> continue
                    else -> {
                        // VOD URLs are skipped, and their pending metadata is cleared so it cannot
                        // attach to the next channel.
                        if (isVod(line)) { name = null; group = null; epg = null; continue }
                        val g = group ?: "Ostatné"
                        groups += g
                        channels += Channel(
                            number = 0, name = name ?: line.substringAfterLast('/'),
                            group = g, streamUrl = line, epgId = epg,
                        )
                        name = null; group = null; epg = null
                    }
                }
            }
        }
        val order = groups.withIndex().associate { it.value to it.index }
        // A stable sort puts channels in order of each group's first appearance while keeping file
        // order inside a group.
        val numbered = channels.sortedBy { order[it.group] ?: 0 }
            .mapIndexed { i, ch -> ch.copy(number = i + 1) }
        return ChannelData(groups.toList(), numbered, epgUrl?.takeIf { it.isNotBlank() })
    }

    /** Extracts the title after the first unquoted comma in an #EXTINF line. */
    private fun titleOf(line: String): String {
        // Quote tracking skips commas inside values, e.g. group-title="News, Local"; with no
        // unquoted comma the title is "".
        var inQuotes = false
        for (i in line.indices) {
            when (line[i]) {
                '"' -> inQuotes = !inQuotes
                ',' -> if (!inQuotes) return line.substring(i + 1).trim()
            }
        }
        return ""
    }

    private val ATTR = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")
    private fun attributes(line: String) =
        ATTR.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    private fun isVod(url: String): Boolean {
        return url.contains("/movie/", ignoreCase = true) || url.contains("/series/", ignoreCase = true)
    }

    /** Normalizes a server URL to its base (without the /player_api.php or /get.php part). */
    fun serverBase(url: String): String {
        var u = url.trim().trimEnd('/')
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        return u.substringBefore("/player_api.php").substringBefore("/get.php")
    }
}
