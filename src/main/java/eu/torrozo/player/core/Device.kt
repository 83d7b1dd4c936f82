package eu.torrozo.player.core

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The per-install device identity: a MAC-format id and an 8-digit key, plus a per-machine
 * hardware signature (`hw`).
 *
 * Hardware: the OS machine id (HKLM\SOFTWARE\Microsoft\Cryptography\MachineGuid on
 * Windows) is the stable source of both the MAC id and the 8-digit key, so the same PC
 * derives the same MAC/key again. They're only random on machines where no stable id is
 * available. `hw` is a salted SHA-256 of the machine id, or null when there is none.
 */
object Device {

    /* ── Hardware signature ── */

    /** Salted SHA-256 hex of the machine id — stable per machine, raw id never leaves the device. */
    val hw: String? by lazy { machineId?.let { id -> digest("hw", id).joinToString("") { "%02x".format(it) } } }

    /** Drives both the MAC id and the key, so they stay in lockstep across a reinstall. */
    private val machineId: String? by lazy {
        // Off Windows there is no id, so mac and key are random and hw is null.
        if (!Secret.isWindows()) null
        else runCatching {
            val p = ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                .redirectErrorStream(true).start()
            // Output is read before waitFor so a full pipe cannot stall the process.
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor()
            // Lower-cased so a change of letter case cannot change the derived mac, key or hw.
            Regex("""MachineGuid\s+REG_SZ\s+([0-9a-fA-F-]{16,})""").find(out)?.groupValues?.get(1)?.lowercase()
        }.getOrNull()
    }

    /* ── MAC id + key ── */

    /** A locally-administered MAC, e.g. "02:3A:5F:00:1B:7E". Stable across reinstalls on machines with a machine id. */
    val mac: String get() = Store.get("device.mac") ?: (stableMac() ?: randomMac()).also { Store.put("device.mac", it) }

    /** The 8-digit key. Stable across reinstalls on machines with a machine id. */
    val key: String get() = Store.get("device.key") ?: (stableKey() ?: randomKey()).also { Store.put("device.key", it) }

    /** Key formatted "1234-5678" for display. */
    val formattedKey: String get() = key.substring(0, 4) + "-" + key.substring(4)

    var registered: Boolean
        get() = Store.bool("device.registered", false)
        set(v) = Store.put("device.registered", v.toString())

    private const val SALT = "k4Rx9-arxon-device-v1"

    /**
     * The label gives hw, mac and key separate digests from the same id.
     */
    private fun digest(label: String, id: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest("arxon|win|$label|$SALT|$id".toByteArray())

    private fun stableMac(): String? {
        val id = machineId ?: return null
        val m = digest("mac", id).copyOf(6)
        // For example, 0x39 or 0x02 gives 0x3B, and 0x3B and 0xFE gives 0x3A.
        m[0] = ((m[0].toInt() or 0x02) and 0xFE).toByte() // locally administered, unicast
        return m.joinToString(":") { "%02X".format(it) }
    }

    private fun stableKey(): String? {
        val id = machineId ?: return null
        val sb = StringBuilder()
        for (b in digest("key2", id)) {
            val v = b.toInt() and 0xFF
            // Only bytes below 250 are used, so each digit is equally likely: 243 gives '3', and
            // 251 is skipped.
            if (v < 250) sb.append('0' + (v % 10))
            if (sb.length == 8) break
        }
        // Null if fewer than eight of the 32 bytes are under 250, and the caller then falls back
        // to a random key.
        return sb.toString().takeIf { it.length == 8 }
    }

    private fun randomMac(): String {
        val m = ByteArray(6).also { SecureRandom().nextBytes(it) }
        m[0] = ((m[0].toInt() or 0x02) and 0xFE).toByte()
        return m.joinToString(":") { "%02X".format(it) }
    }

    private fun randomKey(): String = buildString {
        val r = SecureRandom()
        repeat(8) { append('0' + r.nextInt(10)) }
    }
}
