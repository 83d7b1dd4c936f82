/*
 * Shared test helpers. TestHttp is a local HTTP server that plays the portal or a playlist host
 * and records each request. onEdt and awaitEdt run and poll code on the Swing event thread, where
 * the model is called. The remaining helpers walk component trees, send key presses, clear store
 * keys, seed empty guide caches and write a small raw video for libvlc.
 */
package eu.torrozo.player

import com.sun.net.httpserver.HttpServer
import eu.torrozo.player.core.Epg
import eu.torrozo.player.core.Store
import java.awt.Component
import java.awt.Container
import java.awt.event.KeyEvent
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/**
 * A small HTTP server on 127.0.0.1. A request is answered by the handler for its `action` parameter
 * (query or form body), else by the one for its path; unknown requests get 404 `{"ok":false,…}`.
 * [calls] keeps each request's parameters, [paths] its path.
 */
class TestHttp(port: Int = 0) : AutoCloseable {
    /**
     * Server threads add entries while the test thread reads them, hence the copy-on-write list.
     */
    val calls = CopyOnWriteArrayList<Map<String, String>>()
    val paths = CopyOnWriteArrayList<String>()
    /**
     * Keyed by action name or by path; on() may run while requests are being served.
     */
    private val handlers = ConcurrentHashMap<String, (Map<String, String>) -> Pair<Int, ByteArray>>()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /**
     * Reads the bound port, so it is correct even when the port was picked by the system.
     */
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val text = (ex.requestURI.rawQuery ?: "") + "&" + String(ex.requestBody.readBytes(), Charsets.UTF_8)
            // Empty pieces and pieces without '=' are dropped.
            val p = text.split('&').filter { '=' in it }.associate {
                // Splitting at the first '=' keeps any later '=' in the value.
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }
            calls += p
            paths += ex.requestURI.path
            // An action handler takes precedence over a path handler.
            val h = p["action"]?.let { handlers[it] } ?: handlers[ex.requestURI.path]
            val (code, bytes) = h?.invoke(p) ?: (404 to """{"ok":false,"error":"neznáme"}""".toByteArray())
            // The exact length is sent, so the client reads the body without chunking.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /**
     * Text answers are sent as UTF-8 bytes.
     */
    fun on(actionOrPath: String, handler: (Map<String, String>) -> Pair<Int, String>) =
        apply { handlers[actionOrPath] = { p -> handler(p).let { (code, text) -> code to text.toByteArray() } } }
    /**
     * Shortcut for a fixed JSON answer with status 200.
     */
    fun on(actionOrPath: String, json: String) = on(actionOrPath) { 200 to json }
    /**
     * Serves fixed bytes, such as a file, under a path.
     */
    fun on(path: String, body: ByteArray) = apply { handlers[path] = { 200 to body } }
    /**
     * Action names in the order the requests arrived.
     */
    fun actions() = calls.mapNotNull { it["action"] }
    override fun close() = server.stop(0)

    /**
     * The port comes from the system property test.portal.port, and toInt throws if it is not set.
     */
    companion object {
        /** The portal of the test JVM (ARXON_PORTAL points at this port). */
        fun portal() = TestHttp(System.getProperty("test.portal.port").toInt())
    }
}

/** Runs [block] on the EDT, where the program calls the model. */
fun <T> onEdt(block: () -> T): T {
    // invokeAndWait may not be called from the event thread itself, so the block runs directly
    // there.
    if (SwingUtilities.isEventDispatchThread()) return block()
    var r: Result<T>? = null
    // runCatching keeps the block's own exception, which is rethrown on the calling thread as it
    // was thrown.
    SwingUtilities.invokeAndWait { r = runCatching(block) }
    return r!!.getOrThrow()
}

/** Waits until [cond], read on the EDT, holds (the model applies background results there, VLC its states). */
fun awaitEdt(what: String, cond: () -> Boolean) {
    // Gives up after 20 s.
    val end = System.currentTimeMillis() + 20_000
    // The condition is re-read on the event thread every 20 ms.
    while (!onEdt(cond)) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** [c] and every component inside it. */
fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())

/** A key pressed on [c], as the keyboard sends it to the focused component. */
fun pressKey(c: Component, code: Int) =
    c.dispatchEvent(KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED))

fun clearStore(vararg keys: String) = keys.forEach { Store.put(it, null) }

/** Marks the community guides as freshly cached (and empty), so a channel load downloads nothing. */
fun noCommunityGuide() = AppModel.BACKUP_EPG.forEach { url ->
    val h = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    // The name uses the first 12 hex digits of the SHA-1 of the guide URL, with each digest byte
    // written as two lowercase digits.
    Epg.save(Epg.EMPTY, File(Store.dir, "epg-zaloha-${h.take(12)}.bin"))
}

/** A grey 64×36 YUV4MPEG2 video at 5 frames a second, whose brightness changes every frame; libvlc plays it without any codec. */
fun writeVideo(f: File, seconds: Int) = f.outputStream().buffered().use { out ->
    out.write("YUV4MPEG2 W64 H36 F5:1 Ip A1:1 C420jpeg\n".toByteArray())
    // Five frames for each second.
    repeat(seconds * 5) { i ->
        out.write("FRAME\n".toByteArray())
        // Luma plane of 64×36 bytes, set to one value per frame: 40 + i % 180, so between 40 and
        // 219.
        out.write(ByteArray(64 * 36) { (40 + i % 180).toByte() })
        // Two 32×18 chroma planes for 4:2:0. The value 128 means no colour, so the picture stays
        // grey.
        out.write(ByteArray(2 * 32 * 18) { 128.toByte() })
    }
}
