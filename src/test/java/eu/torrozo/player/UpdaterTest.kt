package eu.torrozo.player

import com.sun.net.httpserver.HttpServer
import eu.torrozo.player.ui.ArxButton
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.awt.Container
import java.awt.Window
import java.awt.event.WindowEvent
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/**
 * Drives Updater through its dialogs (needs a display: xvfb-run in CI) against a local stand-in for
 * the portal that also serves the installer.
 */
class UpdaterTest {
    companion object {
        private val home: File = Files.createTempDirectory("updater-test").toFile()
        private val marker = File(home, "installed")
        // The "installer": a script that leaves a marker file behind.
        private val installer = "#!/bin/sh\necho ok > '${marker.absolutePath}'\n".toByteArray()
        private val installerSum = MessageDigest.getInstance("SHA-256").digest(installer)
            .joinToString("") { "%02x".format(it) }

        private lateinit var server: HttpServer
        private val versionCalls = AtomicInteger()
        @Volatile private var answer = ""

        @JvmStatic @BeforeAll
        fun start() {
            // Portal reads ARXON_PORTAL once, so the pom gives the tests a fixed port to serve it on.
            val port = System.getProperty("test.portal.port").toInt()
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { ex ->
                    val body = if (ex.requestURI.path == "/api.php") {
                        versionCalls.incrementAndGet(); answer.toByteArray()
                    } else installer
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                }
                start()
            }
        }

        @JvmStatic @AfterAll
        fun stop() = server.stop(0)
    }

    private val quits = AtomicInteger()
    private val model = AppModel()
    private val t = model.t
    private val updater = onEdt { Updater(JFrame(), model) { quits.incrementAndGet() } }

    @AfterEach
    fun closeWindows() = onEdt { Window.getWindows().forEach { it.dispose() } }

    private fun offer(code: Int, min: Int = 0, sha: String = installerSum) {
        answer = """{"ok":true,"versionCode":$code,"versionName":"9.9.9","notes":"Faster.",
            "url":"http://127.0.0.1:${server.address.port}/files/arxon-setup.sh","minVersionCode":$min,"sha256":"$sha"}"""
    }

    private fun <T> onEdt(block: () -> T): T {
        var r: T? = null
        SwingUtilities.invokeAndWait { r = block() }
        @Suppress("UNCHECKED_CAST") return r as T
    }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun dialog(): JDialog {
        var d: JDialog? = null
        waitFor("a dialog") { d = onEdt { Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } }; d != null }
        return d!!
    }

    /** Runs an automatic or user check and expects no dialog once the portal has answered. */
    private fun checkSilently(userInitiated: Boolean) {
        val calls = versionCalls.get()
        onEdt { updater.check(userInitiated) }
        waitFor("the version request") { versionCalls.get() > calls }
        Thread.sleep(500)
        assertTrue(onEdt { Window.getWindows().none { it is JDialog && it.isShowing } })
    }

    private fun all(c: Container): List<java.awt.Component> = c.components.flatMap { listOf(it) + ((it as? Container)?.let(::all) ?: emptyList()) }
    private fun buttons(d: JDialog) = onEdt { all(d.contentPane).filterIsInstance<ArxButton>().map { it.text } }
    private fun texts(d: JDialog) = onEdt { all(d.contentPane).filterIsInstance<JTextComponent>().joinToString("\n") { it.text } }
    private fun click(d: JDialog, text: String) =
        onEdt { all(d.contentPane).filterIsInstance<ArxButton>().first { it.text == text }.doClick() }

    @Test
    fun newerVersionIsOfferedDownloadedCheckedAndStarted() {
        offer(VERSION_CODE + 1)
        onEdt { updater.check(userInitiated = true) }
        val d = dialog()
        assertEquals(t.updateTitle("9.9.9"), d.title)
        assertTrue(texts(d).contains("Faster."))
        assertEquals(listOf(t.updatePostpone, t.updateLater, t.updateInstall), buttons(d))
        click(d, t.updateInstall)
        waitFor("quit") { quits.get() == 1 }
        waitFor("the installer to run") { marker.isFile }
        File(System.getProperty("java.io.tmpdir"), "arxon-setup.sh").delete()
    }

    @Test
    fun wrongChecksumFails() {
        offer(VERSION_CODE + 1, sha = "0".repeat(64))
        onEdt { updater.check(userInitiated = true) }
        val d = dialog()
        click(d, t.updateInstall)
        waitFor("the failure") { texts(d).contains(t.updateFailed("SHA-256")) }
        assertFalse(File(System.getProperty("java.io.tmpdir"), "arxon-setup.sh").exists())
        click(d, t.updateLater)
        assertEquals(0, quits.get())
    }

    @Test
    fun postponingHoldsTheAutomaticCheckButNotARequiredUpdate() {
        offer(VERSION_CODE + 1)
        onEdt { updater.check(userInitiated = true) }
        click(dialog(), t.updatePostpone)
        checkSilently(userInitiated = false)
        onEdt { updater.check(userInitiated = true) }
        click(dialog(), t.updateLater)

        offer(VERSION_CODE + 1, min = VERSION_CODE + 1)
        onEdt { updater.check() }
        val d = dialog()
        assertTrue(texts(d).contains(t.updateRequired))
        assertEquals(listOf(t.updateNow), buttons(d))
        // Closing it quits the app.
        onEdt { d.dispatchEvent(WindowEvent(d, WindowEvent.WINDOW_CLOSING)) }
        assertEquals(1, quits.get())
    }

    @Test
    fun olderVersionIsUpToDateOnlyWhenTheUserAsked() {
        offer(VERSION_CODE - 1)
        checkSilently(userInitiated = false)
        onEdt { updater.check(userInitiated = true) }
        val d = dialog()
        assertTrue(texts(d).contains(t.upToDate))
        click(d, t.ok)
    }
}
