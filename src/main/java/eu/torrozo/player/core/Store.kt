/*
 * Keeps app settings in a Properties file under a per-user directory, loading it once when the
 * object starts and rewriting the whole file after every put. Reads go through get, and the typed
 * helpers fall back to their defaults. Secret values pass through Secret.encrypt and
 * Secret.decrypt.
 */
package eu.torrozo.player.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Persistent key-value settings under the user's app-data dir.
 * Secrets are stored as DPAPI ciphertext via [putSecret].
 */
object Store {
    /**
     * A blank APPDATA is treated like a missing one, so the base becomes user.home/.config and the
     * settings end up in user.home/.config/ArxonPlayer.
     */
    val dir: File = run {
        val base = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
            ?.let { File(it) }
            ?: File(System.getProperty("user.home"), ".config")
        val d = File(base, "ArxonPlayer")
        val old = File(base, "ArxonIPTV")
        // The rename is only tried when the new directory is absent. If it fails, the error is
        // ignored and mkdirs creates an empty directory instead.
        if (!d.exists() && old.isDirectory) runCatching { old.renameTo(d) }   // migrate from ArxonIPTV
        d.apply { mkdirs() }
    }
    private val file = File(dir, "settings.properties")
    private val props = Properties()

    init {
        // A missing or unreadable file leaves props empty, so every getter returns its default.
        runCatching { FileInputStream(file).use { props.load(it) } }
    }

    @Synchronized
    fun get(key: String): String? = props.getProperty(key)

    fun get(key: String, def: String): String = get(key) ?: def

    fun int(key: String, def: Int): Int = get(key)?.toIntOrNull() ?: def

    /**
     * Only "true" or "false" in any letter case parse; "yes" or "1" yield def.
     */
    fun bool(key: String, def: Boolean): Boolean = get(key)?.toBooleanStrictOrNull() ?: def

    @Synchronized
    fun put(key: String, value: String?) {
        // A null value deletes the key instead of storing it.
        if (value == null) props.remove(key) else props.setProperty(key, value)
        save()
    }

    /** DPAPI-encrypted write (credentials at rest). */
    fun putSecret(key: String, value: String) = put(key, Secret.encrypt(value))

    /** DPAPI-decrypted read; null if the value cannot be decrypted. */
    fun getSecret(key: String): String? = get(key)?.let { Secret.decrypt(it) }

    @Synchronized
    private fun save() {
        runCatching {
            val tmp = File(dir, "settings.properties.tmp")
            FileOutputStream(tmp).use { props.store(it, "Arxon Player") }
            // Any I/O error is swallowed, so the in-memory value can differ from disk until the
            // next successful save.
            if (!tmp.renameTo(file)) {  // atomic-ish replace
                file.delete(); tmp.renameTo(file)
            }
        }
    }
}
