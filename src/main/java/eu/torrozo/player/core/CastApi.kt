package eu.torrozo.player.core

/**
 * cast_* calls to the portal, with the device identity (mac+key).
 */
object CastApi {

    private fun call(action: String, extra: Map<String, String> = emptyMap()): Map<String, Any?> {
        // Every cast call checks registration first, so no request goes out without the device mac
        // and key.
        if (!Device.registered)
            throw CastException(CastError.NOT_REGISTERED)
        return try {
            // Map plus lets keys in extra override mac or key when both are present.
            Portal.raw(action, mapOf("mac" to Device.mac, "key" to Device.key) + extra)
        } catch (e: PortalException) {
            // The portal's reason becomes a CastError; anything unknown becomes OTHER.
            throw CastException(
                when (e.reason) {
                    "offline" -> CastError.OFFLINE
                    "code" -> CastError.CODE
                    "limit" -> CastError.LIMIT
                    "media" -> CastError.MEDIA
                    "no_tv" -> CastError.UNPAIRED
                    "network" -> CastError.NETWORK
                    else -> CastError.OTHER
                }
            )
        }
    }

    /** "Connect to TV" → a 6-digit code. */
    fun code(name: String): String =
        call("cast_code", mapOf("name" to name)).str("code")
            .takeIf { it.length == 6 }
            ?: throw CastException(CastError.OTHER)

    /** The waiting command (if any) and the number of phones (the phones field). */
    fun poll(): Pair<CastCommand?, Int> {
        val res = call("cast_poll")
        val cmd = res.objOrNull("cmd")
        // A play command whose media does not parse, or an unknown cmd name, gives a null command.
        // The phones count is still returned.
        val c = cmd?.str("cmd")?.let { name ->
            when (name) {
                "play" -> CastCommand.Play(
                    CastMedia.from(cmd.objOrNull("media")) ?: return@let null,
                    cmd.str("from"))
                "stop" -> CastCommand.Stop
                "paired" -> CastCommand.Paired(cmd.str("name"))
                else -> null
            }
        }
        // phones is read even when no command is waiting.
        return Pair(c, res.int("phones"))
    }

    /** Unpairs all phones. */
    fun forgetPhones() {
        call("cast_unlink", mapOf("all" to "1"))
    }

    /** The paired TVs, as the server returns them. */
    fun tvs(): List<CastTv> =
        call("cast_tvs").listOrEmpty("tvs").mapNotNull { (it as? Map<String, Any?>)?.tv() }

    /** Pairs a TV by its code; only the digits are kept. */
    fun pair(code: String, name: String): CastTv {
        // For example "12 34-56" becomes "123456". The length is not checked here, so the server
        // decides whether the code is valid.
        val clean = code.filter(Char::isDigit)
        return call("cast_pair", mapOf("code" to clean, "name" to name))
            .objOrNull("tv")?.tv()
            ?: throw CastException(CastError.OTHER)
    }

    /** Sends the TV a command to play `media`. */
    fun play(tv: CastTv, media: CastMedia) {
        call("cast_send", mapOf("tv" to tv.id, "cmd" to "play", "media" to media.toJson()))
    }

    fun stop(tv: CastTv) {
        call("cast_send", mapOf("tv" to tv.id, "cmd" to "stop"))
    }

    /** Unpairs the given TV. */
    fun forget(tv: CastTv) {
        call("cast_unlink", mapOf("tv" to tv.id))
    }

    /** Computer name: "PC <COMPUTERNAME>", otherwise "Windows PC". */
    fun computerName(): String =
        System.getenv("COMPUTERNAME")?.trim()?.takeIf(String::isNotEmpty)?.let { "PC $it" }
            ?: "Windows PC"

    /**
     * Entries with a blank id are dropped, and a blank name becomes "TV".
     */
    private fun Map<String, Any?>.tv() =
        str("id").takeIf(String::isNotBlank)?.let {
            CastTv(it, str("name").ifBlank { "TV" }, bool("online"))
        }
}
