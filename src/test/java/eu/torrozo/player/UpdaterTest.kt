/*
 * Exercises the update flow end to end against one local portal that answers the version action
 * and also serves the installer script. The companion object sets this portal up once for the
 * class. offer() rewrites the version answer before each check. Each test calls Updater.check on
 * the event thread, finds the showing JDialog, reads its texts and ArxButton labels, and clicks
 * buttons by label. When the installer runs it writes the marker file, so the file's presence
 * proves the downloaded script was executed. The quit callback only counts into quits, so a test
 * can tell whether the updater asked the app to stop. closeWindows() disposes every window after
 * each test, so one test's dialog can never satisfy the next test's dialog().
 */
package eu.torrozo.player

import eu.torrozo.player.ui.ArxButton
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.text.JTextComponent

/**
 * Drives Updater through its dialogs (needs a display: xvfb-run in CI) against a local stand-in for
 * the portal that also serves the installer.
 */
class UpdaterTest {
    companion object {
        /**
         * One temp directory for the whole class; the marker's absolute path is written into the
         * installer bytes, so it must be fixed before installerSum is computed.
         */
        private val home: File = Files.createTempDirectory("updater-test").toFile()
        private val marker = File(home, "installed")
        // The "installer": a script that leaves a marker file behind.
        private val installer = "#!/bin/sh\necho ok > '${marker.absolutePath}'\n".toByteArray()
        /**
         * Lowercase hex of the SHA-256 of exactly the bytes the portal serves: each of the 32
         * digest bytes becomes two digits, giving the 64 characters that offer() puts in sha256.
         */
        private val installerSum = MessageDigest.getInstance("SHA-256").digest(installer)
            .joinToString("") { "%02x".format(it) }

        // Portal reads ARXON_PORTAL once: this is the test JVM's portal, which also serves the installer.
        private lateinit var portal: TestHttp
        @Volatile private var answer = ""

        @JvmStatic @BeforeAll
        fun start() {
            // The version handler reads answer on every request, so each offer() changes what the
            // next check sees without restarting the portal.
            portal = TestHttp.portal().on("version") { 200 to answer }.on("/files/arxon-setup.sh") { 200 to String(installer) }
        }

        @JvmStatic @AfterAll
        fun stop() = portal.close()
    }

    private val quits = AtomicInteger()
    private val model = AppModel()
    private val t = model.t
    /**
     * Built on the event thread with its own JFrame parent; the callback counts quit requests
     * instead of exiting the JVM.
     */
    private val updater = onEdt { Updater(JFrame(), model) { quits.incrementAndGet() } }

    @AfterEach
    fun closeWindows() = onEdt { Window.getWindows().forEach { it.dispose() } }

    /**
     * code is compared with VERSION_CODE, min of VERSION_CODE + 1 turns the offer into a required
     * update, and sha defaults to the real installer digest; the url points back at this same
     * portal.
     */
    private fun offer(code: Int, min: Int = 0, sha: String = installerSum) {
        answer = """{"ok":true,"versionCode":$code,"versionName":"9.9.9","notes":"Faster.",
            "url":"${portal.base}/files/arxon-setup.sh","minVersionCode":$min,"sha256":"$sha"}"""
    }

    private fun dialog(): JDialog {
        var d: JDialog? = null
        // Polls until some JDialog is showing and keeps that one; windows that exist but no longer
        // show are skipped through isShowing.
        awaitEdt("a dialog") { d = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing }; d != null }
        return d!!
    }

    /** Runs an automatic or user check and expects no dialog once the portal has answered. */
    private fun checkSilently(userInitiated: Boolean) {
        // Counted before the check, so the wait below ends only on this check's own version
        // request.
        val calls = versions()
        onEdt { updater.check(userInitiated) }
        awaitEdt("the version request") { versions() > calls }
        // Any dialog appears only after the answer has been handled, so half a second passes
        // before asserting that none shows.
        Thread.sleep(500)
        assertTrue(onEdt { Window.getWindows().none { it is JDialog && it.isShowing } })
    }

    private fun versions() = portal.actions().count { it == "version" }
    /**
     * Labels come back in layout order, so the assertions also fix the order of the choices.
     */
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
        // Install first asks the app to quit once; the script then runs and leaves the marker
        // behind.
        awaitEdt("quit") { quits.get() == 1 }
        awaitEdt("the installer to run") { marker.isFile }
        // The download lands as arxon-setup.sh in java.io.tmpdir; deleting it lets
        // wrongChecksumFails assert that a rejected download leaves no such file.
        File(System.getProperty("java.io.tmpdir"), "arxon-setup.sh").delete()
    }

    @Test
    fun wrongChecksumFails() {
        // The offer carries a sha256 that the downloaded bytes are expected not to match.
        offer(VERSION_CODE + 1, sha = "0".repeat(64))
        onEdt { updater.check(userInitiated = true) }
        val d = dialog()
        click(d, t.updateInstall)
        // The dialog stays open and shows the SHA-256 failure in its text instead of quitting.
        awaitEdt("the failure") { texts(d).contains(t.updateFailed("SHA-256")) }
        assertFalse(File(System.getProperty("java.io.tmpdir"), "arxon-setup.sh").exists())
        click(d, t.updateLater)
        // Leaving with Later after a failed download never requests a quit.
        assertEquals(0, quits.get())
    }

    @Test
    fun postponingHoldsTheAutomaticCheckButNotARequiredUpdate() {
        offer(VERSION_CODE + 1)
        onEdt { updater.check(userInitiated = true) }
        // Postpone holds back the next automatic check, but a user check still shows the dialog.
        click(dialog(), t.updatePostpone)
        checkSilently(userInitiated = false)
        onEdt { updater.check(userInitiated = true) }
        click(dialog(), t.updateLater)

        // With minVersionCode above the running code the update becomes required: the default
        // check() shows it despite the postponement, and Now is the only button offered.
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
        // An older version gives no dialog to an automatic check; only a user check reports
        // upToDate, which OK then closes.
        checkSilently(userInitiated = false)
        onEdt { updater.check(userInitiated = true) }
        val d = dialog()
        assertTrue(texts(d).contains(t.upToDate))
        click(d, t.ok)
    }
}
