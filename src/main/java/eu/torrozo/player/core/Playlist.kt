package eu.torrozo.player.core

import java.net.URLDecoder

/** A playlist and its connection details. */
data class Playlist(
    val id: Int,
    val type: String,
    val name: String,
    val url: String,
    val username: String,
    val password: String
) {
    val isXtream: Boolean get() = type == "XTREAM"

    /**
     * The playlist as an Xtream connection, or null. Playlists whose URL
     * is an Xtream `get.php` link carrying a username and password are
     * converted to an Xtream connection.
     */
    val xtream: Playlist?
        get() {
            if (isXtream) return this
            val u = url.trim()
            val at = u.indexOf("/get.php", ignoreCase = true)
            if (at < 0) return null
            val params = u.substringAfter('?', "").split('&').mapNotNull { part ->
                val key = part.substringBefore('=').trim().lowercase()
                if (key.isEmpty()) null else {
                    val raw = part.substringAfter('=', "")
                    // Undecodable values stay raw; keys match case-insensitively, and a repeated
                    // key keeps its last value.
                    key to (runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw))
                }
            }.toMap()
            // Both credentials must be non-blank, or the playlist is not treated as Xtream.
            val user = params["username"]?.takeIf { it.isNotBlank() } ?: return null
            val pass = params["password"]?.takeIf { it.isNotBlank() } ?: return null
            // Everything before /get.php becomes the Xtream base URL; the query string is dropped.
            return copy(type = "XTREAM", url = u.substring(0, at), username = user, password = pass)
        }
}
