package eu.torrozo.player.core

/**
 * Portable channel ids that do not depend on position: from Channel.streamId or from Channel.epgId.
 *
 * UNAMBIGUOUS: an id from epgId is taken only if it occurs on ONE channel, otherwise the key is as
 * fragile as an index.
 */
object ChannelIds {

    // Channel name -> id: "s:" + streamId, otherwise "e:" + epgId if that epgId is unique among the
    // channels without a streamId.
    fun idsOf(channels: List<Channel>): Map<String, String> {
        val countOf = HashMap<String, Int>()
        for (c in channels) {
            // Channels with a streamId get an "s:" id, so they are not counted here.
            if (c.streamId != null) continue
            val e = c.epgId ?: continue
            countOf[e] = (countOf[e] ?: 0) + 1
        }
        val out = HashMap<String, String>(channels.size * 2)
        for (c in channels) {
            val id = when {
                c.streamId != null -> "s:${c.streamId}"
                c.epgId == null -> null
                countOf[c.epgId] == 1 -> "e:${c.epgId}"
                else -> null
            } ?: continue
            // If several channels share a name, the last one wins.
            out[c.name] = id
        }
        return out
    }

    /** What to remap and to which id. [renames] old_name -> new_name (only names from
     * referenced); [ids] name -> id. Vanished names without an id in known are skipped. */
    class Plan(val renames: Map<String, String>, val ids: Map<String, String>)

    fun plan(channels: List<Channel>, referenced: Collection<String>, known: Map<String, String>): Plan {
        if (referenced.isEmpty()) return Plan(emptyMap(), emptyMap())
        val idByName = idsOf(channels)
        val namesInList = channels.mapTo(HashSet(channels.size * 2)) { it.name }
        // id -> name; null if the id occurs on several names.
        val nameById = HashMap<String, String?>(idByName.size * 2)
        /**
         * An id shared by several names maps to null, so no rename is guessed. Example: two
         * channels with streamId "7" both get "s:7".
         */
        for ((n, i) in idByName) nameById[i] = if (nameById.containsKey(i)) null else n

        val renames = LinkedHashMap<String, String>()
        val ids = LinkedHashMap<String, String>()
        for (name in referenced.toSet()) {
            when {
                name in namesInList -> // still exists: the fresh id, otherwise the known one.
                    idByName[name]?.let { ids[name] = it } ?: known[name]?.let { ids[name] = it }
                else -> {
                    val id = known[name] ?: continue
                    val neu = nameById[id]
                    // A vanished name whose known id now belongs to another name is renamed.
                    // Example: known "Old" -> "s:5" and channel "New" has streamId "5" give
                    // renames Old -> New and ids New -> "s:5". Otherwise the old name keeps its
                    // known id.
                    if (neu != null && neu != name) { renames[name] = neu; ids[neu] = id }
                    else ids[name] = id
                }
            }
        }
        return Plan(renames, ids)
    }

    // Applies the renames to a list of names and removes repeats.
    fun renameList(list: List<String>, renames: Map<String, String>): List<String> =
        if (renames.isEmpty()) list else list.map { renames[it] ?: it }.distinct()

    /** Parses a JSON object name -> id; non-string values are skipped, and null or an error gives
     * [emptyMap]. */
    fun parseIds(text: String?): Map<String, String> =
        if (text == null) emptyMap()
        else runCatching {
            Json.obj(text).mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()
        }.getOrDefault(emptyMap())
}
