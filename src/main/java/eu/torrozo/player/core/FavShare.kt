package eu.torrozo.player.core

/**
 * Pure, device-independent core of shareable favorites, free of Android, DB and
 * playlist-local keys.
 *
 * Identity:
 *  - [print] is a stable FNV-1a fingerprint of a playlist *recipe* (host+user for Xtream,
 *    normalized URL for M3U), never the playlist id.
 *  - A favorite is identified by `(print, channel name)`.
 */
internal object FavShare {

    /** Stable, non-secret fingerprint of a playlist recipe. */
    fun print(p: Playlist): String {
        // Only host and trimmed username form the Xtream recipe, so other fields never change the
        // fingerprint.
        val src = p.xtream?.let { "x|${host(it.url)}|${it.username.trim()}" }
            ?: "m|${stripScheme(p.url.trim().lowercase())}"
        return fnv1a(src)
    }

    /** Lowercased `host[:port]` from an Xtream server URL (scheme/path/query stripped, default :80 dropped). */
    fun host(url: String): String {
        val h = stripScheme(url.trim().lowercase()).substringBefore('/').substringBefore('?').substringBefore('#')
        return if (h.endsWith(":80")) h.removeSuffix(":80") else h
    }

    private fun stripScheme(u: String) = u.replace(Regex("^[a-z][a-z0-9+.-]*://"), "")

    /** 32-bit FNV-1a hash of [s] as 8 lowercase hex digits. */
    fun fnv1a(s: String): String {
        var h = 0x811c9dc5.toInt()
        // Int multiplication wraps, which gives the 32-bit modulus. The loop hashes UTF-16 code
        // units, not UTF-8 bytes.
        for (ch in s) { h = h xor ch.code; h *= 0x01000193 }
        // A negative Int prints as its unsigned two's-complement hex.
        return "%08x".format(h)
    }

    /** Accept `AA:BB…`, `AA-BB…`, lowercase or bare-hex; return canonical `AA:BB:CC:DD:EE:FF` or null. */
    fun normalizeMac(raw: String): String? {
        val hex = raw.uppercase().filter { it in '0'..'9' || it in 'A'..'F' }
        return if (hex.length == 12) hex.chunked(2).joinToString(":") else null
    }

    /** Canonical shared key: uppercase alphanumeric, exactly 8 chars, or null. */
    fun normalizeKey(raw: String): String? {
        val k = raw.uppercase().filter { it.isLetterOrDigit() }
        return if (k.length == 8) k else null
    }

    // ── envelope ────────────────────────────────────────────────────────────

    fun encode(items: List<FavItem>): String = Json.write(
        linkedMapOf(
            "v" to 1,
            "items" to items.map { i ->
                linkedMapOf("p" to i.p, "pn" to i.pn, "c" to i.c)
                    .also { m -> i.n?.takeIf { it.isNotBlank() }?.let { m["n"] = it } }
            },
        ),
    )

    fun decode(fav: Map<String, Any?>?): List<FavItem> = (fav?.listOrEmpty("items") ?: emptyList())
        .mapNotNull { el ->
            val o = el as? Map<String, Any?> ?: return@mapNotNull null
            val c = o.str("c").trim()
            if (c.isEmpty()) return@mapNotNull null // unmatchable identity — drop
            // A blank name becomes null, matching encode, which omits it.
            FavItem(o.str("p"), o.str("pn"), c, o.str("n").trim().ifEmpty { null })
        }

    // ── matching / merge ────────────────────────────────────────────────────

    /**
     * Compute the resulting favorites[playlistId] → channel names map after importing [incoming].
     * Match order: recipe fingerprint → playlist name → single (collapsible) recipe → optional
     * channel-overlap (when [current]/[currentChannels] known) → unmatched. Union-merges (dedupe) unless
     * [replace]. Pure — returns the map, does not persist.
     */
    fun apply(
        incoming: List<FavItem>,
        playlists: List<Playlist>,
        lists: Map<Int, List<String>>,
        replace: Boolean,
        current: Playlist? = null,
        currentChannels: Collection<String> = emptyList(),
    ): Pair<Map<Int, List<String>>, FavApplyResult> {
        val byPrint = playlists.associateBy { print(it) }
        val sole = playlists.singleOrNull()
        // This applies only with exactly one playlist and one distinct recipe among the items; an
        // empty import yields zero recipes and never takes this path.
        val singleRecipe = sole?.takeIf { incoming.map { it.p }.distinct().size == 1 }
        val have = currentChannels.toHashSet()
        // A recipe the candidate doesn't map is best-guessed to the current playlist when a solid
        // majority of its channels live there. Empty when no reference set was supplied or no
        // current playlist was given.
        val inferred: Map<String, Playlist?> = if (current != null && have.isNotEmpty()) {
            incoming.groupBy { it.p }.mapValues { (_, rs) ->
                val hit = rs.count { it.c in have }
                // At least half of a recipe's channels must exist in the current playlist, so 3
                // hits out of 6 items qualifies and 2 out of 5 does not.
                if (hit > 0 && hit * 2 >= rs.size) current else null
            }
        } else emptyMap()

        fun target(i: FavItem): Playlist? = byPrint[i.p]
            ?: playlists.firstOrNull { i.pn.isNotBlank() && it.name.trim().equals(i.pn.trim(), ignoreCase = true) }
            ?: singleRecipe
            ?: inferred[i.p] // null when no compatible baseline observed

        val group = LinkedHashMap<Int, MutableList<String>>()
        var unmatched = 0
        for (i in incoming) {
            val t = target(i)
            if (t == null) { unmatched++; continue }
            // Duplicate channel names for the same playlist are kept once, in first-seen order.
            group.getOrPut(t.id) { mutableListOf() }.let { if (i.c !in it) it += i.c }
        }
        var applied = 0
        // Only playlists that received items appear in the result. With replace, their lists
        // become exactly the incoming names.
        val out = group.mapValues { (id, names) ->
            if (replace) { applied += names.size; names } else {
                val mine = lists[id].orEmpty()
                val add = names.filterNot { it in mine }
                applied += add.size
                // Existing names keep their order and new names are appended after them.
                mine + add
            }
        }
        return out to FavApplyResult(applied, unmatched)
    }
}
