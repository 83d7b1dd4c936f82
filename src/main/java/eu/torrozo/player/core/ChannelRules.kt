/*
 * Holds hidden and locked sets of group names and channel keys, tests channels against them, and
 * round-trips them through a JSON object keyed "hg", "hc", "lg" and "lc", which parse reads back.
 */
package eu.torrozo.player.core

/** Visibility rules: which channel groups and channels are hidden and which are locked. */
data class ChannelRules(
    val hiddenGroups: Set<String> = emptySet(),
    val hiddenChannels: Set<String> = emptySet(),
    val lockedGroups: Set<String> = emptySet(),
    val lockedChannels: Set<String> = emptySet(),
) {
    val isEmpty get() = hiddenGroups.isEmpty() && hiddenChannels.isEmpty() && lockedGroups.isEmpty() && lockedChannels.isEmpty()

    /**
     * A match on either the channel's group or its own key is enough, so hiding a group hides
     * every channel in it.
     */
    fun isHidden(c: Channel) = hiddenGroups.contains(c.group) || hiddenChannels.contains(c.key)
    fun isLocked(c: Channel) = lockedGroups.contains(c.group) || lockedChannels.contains(c.key)

    /** Rewrites channel keys (not groups) through the given old-to-new key map. */
    fun renamed(map: Map<String, String>): ChannelRules =
        if (map.isEmpty()) this
        else copy(
            hiddenChannels = hiddenChannels.mapTo(LinkedHashSet()) { map[it] ?: it },
            lockedChannels = lockedChannels.mapTo(LinkedHashSet()) { map[it] ?: it },
        )

    fun toJson(): String = Json.write(
        linkedMapOf(
            "hg" to hiddenGroups.toList(),
            "hc" to hiddenChannels.toList(),
            "lg" to lockedGroups.toList(),
            "lc" to lockedChannels.toList(),
        )
    )

    companion object {
        val EMPTY = ChannelRules()
        // Null, blank or unparseable text yields EMPTY, a missing field becomes an empty set, and
        // non-string entries inside a list are dropped.
        fun parse(text: String?): ChannelRules {
            if (text.isNullOrBlank()) return EMPTY
            return runCatching {
                val o = Json.obj(text)
                fun set(k: String): Set<String> =
                    ((o[k] as? List<*>) ?: emptyList<Any?>()).mapNotNullTo(LinkedHashSet()) { it as? String }
                ChannelRules(set("hg"), set("hc"), set("lg"), set("lc"))
            }.getOrDefault(EMPTY)
        }
    }
}
