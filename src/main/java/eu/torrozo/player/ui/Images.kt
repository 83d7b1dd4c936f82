package eu.torrozo.player.ui

import eu.torrozo.player.core.Http
import eu.torrozo.player.core.Store
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/**
 * Poster/cover loader: caches on disk (LRU-trimmed) and in a bounded memory
 * LRU, and decodes off the EDT with progressive down-sampling.
 */
object Images {
    private val dir = File(Store.dir, "posters").apply { mkdirs() }
    private val pool = Executors.newFixedThreadPool(6) {
        Thread(it, "arxon-img").apply { isDaemon = true }
    }
    /**
     * The access-order map lets reads refresh recency, and entries beyond 400 are evicted. It is
     * synchronized because worker threads write while the EDT reads.
     */
    private val memory = Collections.synchronizedMap(object : LinkedHashMap<String, BufferedImage>(256, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, BufferedImage>) = size > 400
    })
    private val loading = Collections.synchronizedSet(HashSet<String>())
    private val failed = Collections.synchronizedSet(HashSet<String>())

    /** Ready image for [url] sized [w] x [h], or null (triggers an async load + onReady callback). */
    fun get(url: String?, w: Int, h: Int, onReady: () -> Unit): BufferedImage? {
        if (url.isNullOrBlank() || !url.startsWith("http")) return null
        // Size is part of the key, so each size of one URL is cached separately.
        val key = "$w x $h $url"
        memory[key]?.let { return it }
        // A failed key is never retried while the process runs. `loading.add` returning false
        // means a load is already in flight.
        if (key in failed || !loading.add(key)) return null
        pool.execute {
            val img = runCatching { load(url)?.let { cover(it, w, h) } }.getOrNull()
            loading.remove(key)
            if (img != null) { memory[key] = img; SwingUtilities.invokeLater { onReady() } }
            else failed.add(key)
        }
        return null
    }

    private fun load(url: String): BufferedImage? {
        val file = File(dir, sha(url) + ".img")
        // A hit updates mtime so that `trimDisk` treats the file as recently used.
        val bytes = if (file.isFile) { file.setLastModified(System.currentTimeMillis()); file.readBytes() }
                    else Http.getStream(url, 30).use { it.readBytes() }.also {
                        // Only bodies from 100 bytes to 5 MB are cached, and write errors are
                        // ignored. The body is written under a name of its own and renamed, so a
                        // load of the same url at another size never reads a half-written file.
                        if (it.size in 100..5_000_000) runCatching {
                            val tmp = File.createTempFile("img", ".tmp", dir)
                            tmp.writeBytes(it)
                            if (!tmp.renameTo(file)) tmp.delete()
                        }
                    }
        return ImageIO.read(bytes.inputStream())
    }

    /** Centre-crop to fill w x h; multi-step halving keeps quality and memory tame. */
    private fun cover(src: BufferedImage, w: Int, h: Int): BufferedImage {
        // The larger factor makes both sides cover the target. For a 400x600 source into 102x150,
        // scale is 0.255, giving 102x153, and the top row is cropped at offset -1.
        val scale = maxOf(w.toDouble() / src.width, h.toDouble() / src.height)
        val sw = (src.width * scale).toInt().coerceAtLeast(1)
        val sh = (src.height * scale).toInt().coerceAtLeast(1)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        var step: Image = src
        var cw = src.width; var ch = src.height
        // Halving stops before going below the target. In that example 400x600 becomes 200x300,
        // then stops because 100 < 102.
        while (cw / 2 >= sw && ch / 2 >= sh) {
            cw /= 2; ch /= 2
            val half = BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB)
            val hg = half.createGraphics()
            hg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            hg.drawImage(step, 0, 0, cw, ch, null); hg.dispose()
            step = half
        }
        g.drawImage(step, (w - sw) / 2, (h - sh) / 2, sw, sh, null)
        g.dispose()
        return out
    }

    /** Keep the disk cache under 150 MB (LRU by mtime, touched on hit). */
    private fun trimDisk() {
        val files = dir.listFiles() ?: return
        var total = files.sumOf { it.length() }
        // The cap is 150 MiB. The oldest files are deleted until the total drops under it.
        val cap = 150L shl 20
        for (f in files.sortedBy { it.lastModified() }) {
            if (total < cap) break
            total -= f.length(); f.delete()
        }
    }
    /**
     * Trimming runs once, on a pool thread, when `Images` is first used.
     */
    init { pool.execute(::trimDisk) }

    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
