/*
 * Keeps a salted, iterated SHA-256 hash of the parental PIN under the "pin" key and checks entered
 * PINs against it. Failures are counted in "pinFail" as "count:timestamp". After five failures,
 * blockedMs reports a five-minute lockout measured from the last failure, and check refuses while
 * it lasts. A correct check or a new set resets the counter.
 */
package eu.torrozo.player.core

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Parental PIN (gate to reveal adult categories).
 * v2 format: s2$<saltHex>$<rounds>$<hashHex>
 */
object ParentalPin {

    private const val ROUNDS = 1000
    private const val MAX_FAILS = 5
    private const val BLOCK_MS = 5 * 60_000L

    fun isSet(): Boolean = !Store.get("pin").isNullOrBlank()

    private fun hash(pin: String, salt: String, rounds: Int): String {
        val md = MessageDigest.getInstance("SHA-256")
        var h = "arxon|$salt|$pin"
        repeat(rounds) {
            // Each round hashes the previous hex digest with the PIN appended, so 1000 rounds
            // produce 1000 chained digests.
            h = md.digest("$h|$pin".toByteArray()).joinToString("") { "%02x".format(it) }
        }
        return h
    }

    fun set(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        Store.put("pin", "s2\$$salt\$$ROUNDS\$${hash(pin, salt, ROUNDS)}")
        Store.put("pinFail", null)
    }

    fun clear() {
        Store.put("pin", null)
        Store.put("pinFail", null)
    }

    /** Milliseconds left of the lockout window, or 0 when not blocked. */
    fun blockedMs(): Long {
        val parts = (Store.get("pinFail") ?: "").split(':')
        val fails = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val at = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        if (fails < MAX_FAILS) return 0
        return (at + BLOCK_MS - System.currentTimeMillis()).coerceIn(0, BLOCK_MS)
    }

    /**
     * Returns null when the PIN is correct; otherwise the number of attempts
     * left before the lockout window blocks further tries.
     */
    fun check(pin: String): Int? {
        if (blockedMs() > 0) return 0
        val p = (Store.get("pin") ?: "").split('$')
        // The round count stored with the hash is used, so hashes made with another count still
        // verify; an unparsable count falls back to ROUNDS.
        val ok = p.size == 4 && p[0] == "s2" && hash(pin, p[1], p[2].toIntOrNull() ?: ROUNDS) == p[3]
        if (ok) {
            Store.put("pinFail", null)
            return null
        }
        val prev = (Store.get("pinFail") ?: "").substringBefore(':').toIntOrNull() ?: 0
        // A count already at the limit can only get here after the lockout expired, so it restarts
        // at 1: for example, 5 becomes 1, leaving 4 attempts.
        val fails = (if (prev >= MAX_FAILS) 0 else prev) + 1
        Store.put("pinFail", "$fails:${System.currentTimeMillis()}")
        return (MAX_FAILS - fails).coerceAtLeast(0)
    }
}
