package eu.torrozo.player.core

/**
 * The set of channels a guide pull should keep, built from the playlist: the lower-cased
 * EPG ids of channels that carry one, and the normalized names of all channels.
 */
class EpgFilter(val ids: Set<String>, val names: Set<String>) {
    companion object {
        fun of(channels: List<Channel>): EpgFilter? {
            // An empty playlist gives null, not an empty filter.
            if (channels.isEmpty()) return null
            // Blank EPG ids are skipped.
            return EpgFilter(
                channels.mapNotNullTo(HashSet()) { ch -> ch.epgId?.lowercase()?.takeIf { it.isNotBlank() } },
                channels.mapTo(HashSet()) { Epg.normalize(it.name) },
            )
        }
    }
}
