package eu.torrozo.player.core

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64

/**
 * Encryption at rest for saved credentials. On Windows this is the user's DPAPI (Crypt32), so the
 * stored ciphertext can only be opened by the same Windows account on this machine. On other
 * platforms the value is stored as-is.
 */
object Secret {
    private const val PREFIX = "dpapi:"

    /**
     * Any failure yields the plaintext unchanged. On non-Windows the value gets no prefix, so
     * decrypt passes it through.
     */
    fun encrypt(plain: String): String = runCatching {
        if (!isWindows()) return plain
        val enc = Crypt32Util.cryptProtectData(plain.toByteArray(Charsets.UTF_8))
        PREFIX + Base64.getEncoder().encodeToString(enc)
    }.getOrDefault(plain)

    /** Returns the plaintext, or null if the stored value cannot be decrypted. */
    fun decrypt(stored: String): String? {
        // Values without the prefix are returned as-is, so plaintext written by encrypt's fallback
        // still reads back.
        if (!stored.startsWith(PREFIX)) return stored
        return runCatching {
            val raw = Base64.getDecoder().decode(stored.removePrefix(PREFIX))
            String(Crypt32Util.cryptUnprotectData(raw), Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * Byte variants carry no prefix marker. On Windows, decryptBytes returns null when the input
     * is not DPAPI ciphertext.
     */
    fun encryptBytes(plain: ByteArray): ByteArray = if (!isWindows()) plain else Crypt32Util.cryptProtectData(plain)

    fun decryptBytes(stored: ByteArray): ByteArray? =
        if (!isWindows()) stored else runCatching { Crypt32Util.cryptUnprotectData(stored) }.getOrNull()

    fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
}
