/*
 * Describes media to send to a TV: toJson flattens it into a map for Json.write, and from rebuilds
 * it from a parsed map, returning null when the map is absent or the URL is rejected.
 */
package eu.torrozo.player.core

/**
 * Media to play on the TV; serialized as JSON by [toJson].
 */
data class CastMedia(
    val url: String,
    val title: String,
    val subtitle: String? = null,
    val live: Boolean = false,
    val startMs: Long = 0,
    val adult: Boolean = false,
) {
    /**
     * A null subtitle is written as an empty string, which from turns back into null.
     */
    fun toJson(): String = Json.write(linkedMapOf<String, Any?>(
        "url" to url,
        "title" to title,
        "subtitle" to (subtitle ?: ""),
        "live" to live,
        "start" to startMs,
        "adult" to adult,
    ))

    companion object {
        // Only real stream schemes; anything else is rejected.
        private val SCHEMES = listOf("http://", "https://", "rtsp://", "rtmp://", "udp://", "rtp://")

        fun from(o: Map<String, Any?>?): CastMedia? {
            if (o == null) return null
            val url = o.str("url").trim()
            if (url.length > 4096 || SCHEMES.none { url.startsWith(it, ignoreCase = true) }) return null
            val title = o.str("title").take(120).ifBlank { "Nimbra" }
            val subtitle = o.str("subtitle").take(200).ifBlank { null }
            // A non-numeric start gives 0, and a negative one such as -500 is clamped to 0.
            val startMs = (o["start"] as? Number)?.toLong()?.coerceAtLeast(0) ?: 0L
            return CastMedia(url, title, subtitle, o.bool("live"), startMs, o.bool("adult"))
        }
    }
}
