package eu.torrozo.player.core

import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

/**
 * Loaded XMLTV guide. Both maps are consulted: catalog ID first, then
 * normalized channel-name match. fallback is a secondary guide, used when this
 * one has no programmes for a channel. Programme lists hold only shows that
 * haven't ended and start within the next 24h, sorted by start. The XML is
 * stream-parsed and never materialized.
 */
class Epg(
    private val byId: Map<String, List<Programme>>,
    private val byName: Map<String, String>, // normalized name -> id
    private val fallback: Epg? = null,
) {
    /**
     * This counts the whole fallback chain, so withFallback treats a guide whose only channels sit
     * in its fallback as non-empty.
     */
    val channelCount: Int get() = byId.size + (fallback?.channelCount ?: 0)

    // Resolved guide id per channel, remembered for this guide's lifetime;
    // an empty string means no match.
    private val idByChannel = ConcurrentHashMap<String, String>()

    /**
     * The other guide is appended at the tail of the existing chain, so the current precedence is
     * kept. Every call builds fresh Epg objects that share the maps but start with empty
     * idByChannel caches.
     */
    fun withFallback(other: Epg?): Epg {
        if (other == null || other.channelCount == 0) {
            return Epg(byId, byName, fallback?.withFallback(null))
        }
        return Epg(byId, byName, fallback?.withFallback(other) ?: other)
    }

    fun programmes(channel: Channel): List<Programme> {
        val own = ownProgrammes(channel)
        // The fallback is consulted only when this guide has nothing for the channel. The two
        // lists are never merged.
        if (own.isEmpty() && fallback != null) return fallback.programmes(channel)
        return own
    }

    private fun ownProgrammes(channel: Channel): List<Programme> {
        if (byId.isEmpty()) return emptyList()
        // Channels with an epgId are cached under it; the others are cached under their name
        // behind a NUL prefix, so a name can never collide with an epgId. A miss is cached as an
        // empty string, so the lookup is not repeated.
        val id = idByChannel.getOrPut(channel.epgId ?: "\u0000${channel.name}") {
            // The epgId is lowercased because parse lowercases every channel and programme id. An
            // epgId the guide lacks falls through to the name match.
            channel.epgId?.lowercase()?.takeIf(byId::containsKey)
                ?: byName[normalize(channel.name)].orEmpty()
        }
        return if (id.isEmpty()) emptyList() else byId[id] ?: emptyList()
    }

    fun now(channel: Channel, at: Long = System.currentTimeMillis()): Programme? =
        programmes(channel).firstOrNull { it.start <= at && it.stop > at }

    fun next(channel: Channel, at: Long = System.currentTimeMillis()): Programme? =
        programmes(channel).firstOrNull { it.start > at }

    companion object {
        val EMPTY = Epg(emptyMap(), emptyMap())

        /**
         * Download and parse a whole external guide (XMLTV, plain or .gz).
         * Parses inside the use block — the stream is only valid while open.
         */
        fun load(url: String, filter: EpgFilter?): Epg =
            Http.getStream(url, 180L).use { raw -> raw.unzipIfNeeded().use { parse(it, filter) } }

        private fun InputStream.unzipIfNeeded(): InputStream {
            val buf = java.io.BufferedInputStream(this, 64 * 1024)
            // The first two bytes are peeked and then reset, so plain XML passes through
            // unconsumed. 0x1f 0x8b is the gzip magic number.
            buf.mark(2)
            val b1 = buf.read(); val b2 = buf.read()
            buf.reset()
            return if (b1 == 0x1f && b2 == 0x8b) java.util.zip.GZIPInputStream(buf, 64 * 1024) else buf
        }

        /**
         * Low-memory cache: UTC-millis longs instead of time strings, one
         * gzip stream.
         */
        private const val CACHE_VERSION = 1

        fun save(epg: Epg, file: java.io.File) {
            file.parentFile?.mkdirs()
            val tmp = java.io.File(file.path + ".tmp")
            java.io.DataOutputStream(
                java.util.zip.GZIPOutputStream(tmp.outputStream().buffered(64 * 1024)),
            ).use { out ->
                out.writeInt(CACHE_VERSION)
                out.writeLong(System.currentTimeMillis())
                out.writeInt(epg.byId.size)
                for ((ch, list) in epg.byId) {
                    out.writeUTF(ch)
                    out.writeInt(list.size)
                    for (p in list) {
                        out.writeLong(p.start)
                        out.writeLong(p.stop)
                        // writeUTF fails above 65535 encoded bytes. Capping at 300 and 600 chars
                        // keeps titles and descs below that, even at 3 bytes per char.
                        out.writeUTF(p.title.take(300))
                        out.writeUTF((p.desc ?: "").take(600))
                    }
                }
                out.writeInt(epg.byName.size)
                for ((k, v) in epg.byName) { out.writeUTF(k); out.writeUTF(v) }
            }
            file.delete()
            // The rename is reached only after the stream closed without error, so a failed write
            // never replaces the old cache.
            tmp.renameTo(file)
        }

        /** (epg, savedAtMillis), null on any mismatch or corruption. */
        fun readCache(file: java.io.File): Pair<Epg, Long>? {
            if (!file.exists()) return null
            return runCatching {
                java.io.DataInputStream(
                    java.util.zip.GZIPInputStream(file.inputStream().buffered(64 * 1024)),
                ).use { inp ->
                    if (inp.readInt() != CACHE_VERSION) return null
                    val savedAt = inp.readLong()
                    val now = System.currentTimeMillis()
                    val byId = HashMap<String, List<Programme>>()
                    repeat(inp.readInt()) {
                        val id = inp.readUTF()
                        val n = inp.readInt()
                        val list = ArrayList<Programme>(n)
                        repeat(n) {
                            val start = inp.readLong(); val stop = inp.readLong()
                            val title = inp.readUTF(); val desc = inp.readUTF().ifEmpty { null }
                            // All four fields are read even for dropped rows, keeping the stream
                            // aligned. Only ended shows are dropped here; the 24h start window is
                            // not reapplied.
                            if (stop > now) list.add(Programme(start, stop, title, desc))
                        }
                        // Channels left with no programmes are omitted, so channelCount counts
                        // only channels that still have shows.
                        if (list.isNotEmpty()) byId[id] = list
                    }
                    val byName = HashMap<String, String>()
                    repeat(inp.readInt()) { byName[inp.readUTF()] = inp.readUTF() }
                    Epg(byId, byName) to savedAt
                }
            }.getOrNull()
        }

        private val NOISE = Regex("\\b(hd|fhd|uhd|sd|4k|hevc|h265|backup)\\b|\\+1\\b")
        private val NON_ALNUM = Regex("[^a-z0-9]")
        private val MARKS = Regex("\\p{Mn}+")
        private val PREFIX = Regex("^\\s*[|\\[(]?[a-z]{2,3}[|\\]):]\\s*")

        /**
         * 24h = 86,400,000 ms.
         */
        private const val WINDOW_MS = 24 * 60 * 60 * 1000L

        fun parse(input: InputStream, filter: EpgFilter?, now: Long = System.currentTimeMillis()): Epg {
            // With a filter, only wanted channels are stored: their programme
            // rows plus the name-index entries whose display-name was wanted.
            var channelId: String? = null
            var progChannel: String? = null
            var progStart = 0L
            var progStop = 0L
            var title: String? = null
            var desc: String? = null
            val idByName = HashMap<String, String>() // normalized name -> guide id
            val nameMaybe = HashSet<String>() // guide ids whose <display-name> looked wanted
            var sawChannels = false
            val keepMemo = HashMap<String, Boolean>()
            val until = now + WINDOW_MS
            val out = HashMap<String, MutableList<Programme>>()
            val text = StringBuilder()
            var capture = 0 // 0 none, 1 display-name, 2 title, 3 desc

            // Stamps longer than 15 chars carry a timezone offset; shorter ones
            // are read as UTC from their first 14 chars.
            val withTz = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
            // Both formatters are local to this call, because SimpleDateFormat is not thread-safe.
            val utc = java.text.SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }
            fun parseTime(raw: String?): Long {
                val v = raw?.trim() ?: return 0L
                // A missing, short or unparseable stamp yields 0. A start of 0 fails progStart > 0
                // and a stop of 0 fails progStop > now, so the programme is dropped.
                if (v.length < 14) return 0L
                return runCatching {
                    if (v.length > 15) withTz.parse(v)!!.time
                    else utc.parse(v.substring(0, 14))!!.time
                }.getOrDefault(0L)
            }

            fun keep(id: String): Boolean {
                // Before the first <channel> there is no nameMaybe data yet, so programmes that
                // precede all channels are kept unfiltered.
                if (filter == null || !sawChannels) return true
                return keepMemo.getOrPut(id) {
                    // Wanted if the filter lists the id, one of its
                    // display-names matched, or the id itself reads as a
                    // wanted name.
                    id in filter.ids || id in nameMaybe ||
                        normalize(id.substringBeforeLast('.')) in filter.names
                }
            }

            val factory = XMLInputFactory.newInstance().apply {
                setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false)
                setProperty(XMLInputFactory.SUPPORT_DTD, false)
                setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
                // Coalescing delivers each text run as one event. DTDs and external entities are
                // off, so the document cannot pull in outside resources.
                setProperty(XMLInputFactory.IS_COALESCING, true)
            }
            val r: XMLStreamReader = factory.createXMLStreamReader(input)
            try {
                while (r.hasNext()) {
                    when (r.next()) {
                        XMLStreamConstants.START_ELEMENT -> when (r.localName) {
                            "channel" -> {
                                channelId = r.getAttributeValue(null, "id")?.lowercase(); sawChannels = true
                            }
                            "display-name" -> channelId?.let { capture = 1; text.setLength(0) }
                            "programme" -> {
                                progChannel = r.getAttributeValue(null, "channel")?.lowercase()
                                progStart = parseTime(r.getAttributeValue(null, "start"))
                                progStop = parseTime(r.getAttributeValue(null, "stop"))
                                // Since title and desc are reset here, only the first <title> and
                                // first <desc> of each programme are captured.
                                title = null; desc = null
                            }
                            "title" -> if (progChannel != null && title == null) { capture = 2; text.setLength(0) }
                            "desc" -> if (progChannel != null && desc == null) { capture = 3; text.setLength(0) }
                        }
                        XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> {
                            // Captured text is capped near 2000 chars. The check runs before
                            // appending, so one chunk may overshoot it.
                            if (capture != 0 && text.length < 2000) text.append(r.text)
                        }
                        XMLStreamConstants.END_ELEMENT -> when (r.localName) {
                            "display-name" -> if (capture == 1) {
                                val key = normalize(text.toString())
                                val cid = channelId
                                if (cid != null && key.isNotEmpty() && (filter == null || key in filter.names)) {
                                    // The first channel to claim a normalized name keeps it.
                                    idByName.putIfAbsent(key, cid) // primary name first
                                    nameMaybe.add(cid)
                                }
                                capture = 0
                            }
                            "title" -> if (capture == 2) { title = text.toString().trim(); capture = 0 }
                            "desc" -> if (capture == 3) { desc = text.toString().trim().take(600); capture = 0 }
                            "channel" -> channelId = null
                            "programme" -> {
                                val ch = progChannel; val t = title
                                // stop > now: ended shows are dropped.
                                // start < until: only rows starting within the
                                // window are kept for the now/next UI.
                                if (ch != null && t != null && progStop > now && progStart < until &&
                                    progStart > 0 && keep(ch)
                                ) {
                                    out.getOrPut(ch) { ArrayList() }
                                        .add(Programme(progStart, progStop, t, desc))
                                }
                                // Once progChannel is cleared, <title> and <desc> outside a
                                // programme are ignored.
                                progChannel = null
                            }
                        }
                    }
                }
            } finally {
                // This closes only the reader; the use block in load closes the underlying stream.
                r.close()
            }
            // now() and next() take the first match, so every list must be sorted by start.
            out.values.forEach { it.sortBy { p -> p.start } }
            // Name-index fallback: every kept guide id also answers to its own
            // normalized name (without any ".suffix").
            for (id in out.keys) {
                // For example "bbcone.uk" becomes "bbcone". putIfAbsent lets display-name matches
                // win over this.
                val key = normalize(id.substringBeforeLast('.'))
                if (filter == null || key in filter.names) idByName.putIfAbsent(key, id)
            }
            return Epg(out, idByName)
        }

        fun normalize(name: String): String {
            var s = name.lowercase()
            s = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replace(MARKS, "")
            // Lowercasing comes first because PREFIX matches only [a-z]. A closer is required, so
            // "DE: Das Erste" becomes "das erste" but "uk bbc" is left alone.
            s = PREFIX.replace(s, "") // country/provider prefixes ("|UK|", "DE:", "[FR]")
            s = NOISE.replace(s, " ")
            // For example "BBC One HD" becomes "bbc one hd", then "bbc one ", then "bbcone".
            return NON_ALNUM.replace(s, "")
        }
    }
}
