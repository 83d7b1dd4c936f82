/*
 * Stores and loads one playlist's parsed channel list on disk. save writes a magic int, the EPG
 * URL, the groups and the channels through GZIP, encrypts the bytes and moves them into place
 * through a temp file. read undoes these steps in the same field order, and returns null for a
 * missing file, bad magic or any error. prune deletes cache files of playlists not in the kept
 * set.
 */
package eu.torrozo.player.core

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Disk cache of [ChannelData]: a GZIP stream encrypted through Secret, one file per playlist.
 */
object ChannelCache {

    // "AXC1". Any mismatch is a miss: read returns null.
    private const val MAGIC = 0x41584331

    private fun file(p: Playlist) = File(Store.dir, "channels-${p.id}.bin")

    /**
     * runCatching turns any decrypt, I/O or format error into null, so a bad file reads as a miss.
     */
    fun read(p: Playlist): ChannelData? = runCatching {
        val f = file(p)
        if (!f.isFile) return null
        val raw = Secret.decryptBytes(f.readBytes()) ?: return null
        DataInputStream(BufferedInputStream(GZIPInputStream(ByteArrayInputStream(raw)), 8192)).use { inp ->
            if (inp.readInt() != MAGIC) return null
            // save writes null as an empty string, so an empty epgUrl, epgId or streamId reads
            // back as null.
            val epgUrl = inp.readUTF().ifEmpty { null }
            val groups = List(inp.readInt()) { inp.readUTF() }
            val channels = List(inp.readInt()) {
                Channel(
                    number = inp.readInt(),
                    name = inp.readUTF(),
                    group = inp.readUTF(),
                    streamUrl = inp.readUTF(),
                    epgId = inp.readUTF().ifEmpty { null },
                    streamId = inp.readUTF().ifEmpty { null },
                    archiveDays = inp.readInt(),
                )
            }
            ChannelData(groups, channels, epgUrl)
        }
    }.getOrNull()

    fun save(p: Playlist, d: ChannelData) {
        runCatching {
            val buf = ByteArrayOutputStream()
            // use closes the GZIP stream, which writes its trailer before buf.toByteArray runs.
            DataOutputStream(BufferedOutputStream(GZIPOutputStream(buf), 8192)).use { out ->
                out.writeInt(MAGIC)
                out.writeUTF(d.epgUrl ?: "")
                out.writeInt(d.groups.size)
                d.groups.forEach(out::writeUTF)
                out.writeInt(d.channels.size)
                for (c in d.channels) {
                    out.writeInt(c.number)
                    out.writeUTF(c.name); out.writeUTF(c.group); out.writeUTF(c.streamUrl)
                    out.writeUTF(c.epgId ?: ""); out.writeUTF(c.streamId ?: ""); out.writeInt(c.archiveDays)
                }
            }
            val f = file(p)
            val tmp = File(f.path + ".tmp")
            tmp.writeBytes(Secret.encryptBytes(buf.toByteArray()))
            // File.renameTo can fail when the target exists on some platforms, so the old file is
            // deleted and the rename retried.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }
    }

    fun prune(keep: Collection<Playlist>) {
        val ids = keep.mapTo(HashSet()) { "channels-${it.id}.bin" }
        // listFiles returns null if the directory can't be listed, and then nothing is deleted.
        Store.dir.listFiles { f -> f.name.startsWith("channels-") && f.name.endsWith(".bin") && f.name !in ids }
            ?.forEach { it.delete() }
    }
}
