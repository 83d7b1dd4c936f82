/*
 * Checks the portal's version answer against the running VERSION_CODE and, when it is newer,
 * offers it in a modal dialog. check starts Portal.version through model.task, and its callback
 * goes to answer, which picks a plain message, a required offer or an optional one. In the offer,
 * the install button runs download through model.task again. After a one-shot 1.5 s Swing Timer it
 * runs launch and, only if that succeeds, onQuit. The busy flag and the stored postponement time
 * are the only state kept between calls, and every window is built by dialog so message and offer
 * look alike.
 */
package eu.torrozo.player

import eu.torrozo.player.core.Http
import eu.torrozo.player.core.Portal
import eu.torrozo.player.core.Store
import eu.torrozo.player.core.UpdateInfo
import eu.torrozo.player.ui.ArxButton
import eu.torrozo.player.ui.GradientPanel
import eu.torrozo.player.ui.RoundPanel
import eu.torrozo.player.ui.Theme
import eu.torrozo.player.ui.closeWithEscape
import eu.torrozo.player.ui.onClick
import eu.torrozo.player.ui.textArea

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Timer

/**
 * Asks the portal for the current version and offers a newer one. Installing downloads the
 * installer into the temp dir, checks its SHA-256, starts it and quits through [onQuit].
 */
class Updater(private val frame: JFrame, private val model: AppModel, private val onQuit: () -> Unit) {
    /** A check or its dialog is under way, so a second check does nothing. */
    private var busy = false

    /**
     * Only a check the user started reports "up to date" or a failure, and only the automatic one
     * honours a postponement. A required update is offered even when postponed.
     */
    fun check(userInitiated: Boolean = false) {
        // Returns at once while busy. The flag is cleared in the callback's finally, so even an
        // answer that throws lets a later check run.
        if (busy) return
        busy = true
        model.task({ Portal.version() }) { r ->
            try { answer(r, userInitiated) } finally { busy = false }
        }
    }

    private fun answer(r: Result<UpdateInfo>, userInitiated: Boolean) {
        val t = model.t
        // On failure only a user-started check shows the reason; an automatic one stays silent.
        // The return leaves answer in both cases.
        val info = r.getOrElse { if (userInitiated) message(t.updateFailed(reason(it))); return }
        when {
            // Branch order matters: a version not above VERSION_CODE ends here even when
            // minVersionCode is higher. Example: with VERSION_CODE 10 and versionCode 12, a
            // minVersionCode of 11 gives a required offer, and 9 gives an optional one unless
            // postponed.
            info.versionCode <= VERSION_CODE -> if (userInitiated) message(t.upToDate)
            VERSION_CODE < info.minVersionCode -> offer(info, required = true)
            // A postponed automatic check matches no branch and shows nothing.
            userInitiated || !postponed() -> offer(info, required = false)
        }
    }

    /**
     * A missing or non-numeric stored value counts as 0, so nothing is postponed.
     */
    private fun postponed() = (Store.get(POSTPONED_UNTIL)?.toLongOrNull() ?: 0) > System.currentTimeMillis()

    private fun message(text: String) {
        val ok = ArxButton(model.t.ok, primary = true)
        val d = dialog(model.t.checkUpdates, textArea(text, 15f), listOf(ok))
        // OK only disposes the dialog; nothing else depends on the answer.
        ok.onClick { d.dispose() }
        d.closeWithEscape()
        d.size = Dimension(480, 210)
        d.setLocationRelativeTo(frame)
        // Showing a modal dialog blocks here until it is closed.
        d.isVisible = true
    }

    /**
     * A required update has only the install button, and closing its dialog quits the app. Closing
     * the dialog while downloading drops the install.
     */
    private fun offer(info: UpdateInfo, required: Boolean) {
        val t = model.t
        // The status line starts with the required notice, or empty for an optional update. It
        // later carries download progress and errors.
        val status = textArea(if (required) t.updateRequired else "", 14f, Theme.danger)
        val body = JPanel(BorderLayout(0, 10)).apply {
            isOpaque = false
            // Release notes get a scrolling panel only when not blank. Without notes the dialog is
            // also made shorter (see the size below).
            if (info.notes.isNotBlank()) add(RoundPanel(Theme.panel).apply {
                layout = BorderLayout()
                border = BorderFactory.createEmptyBorder(12, 14, 12, 14)
                add(JScrollPane(textArea(info.notes)).apply { Theme.styleScroll(this) }, BorderLayout.CENTER)
            }, BorderLayout.CENTER)
            add(status, BorderLayout.SOUTH)
        }
        val install = ArxButton(if (required) t.updateNow else t.updateInstall, primary = true)
        val later = ArxButton(t.updateLater)
        val postpone = ArxButton(t.updatePostpone)
        // The primary button goes rightmost in the right-aligned row.
        val buttons = if (required) listOf(install) else listOf(postpone, later, install)
        val d = dialog(t.updateTitle(info.versionName), body, buttons)

        fun say(text: String, color: Color) { status.text = text; status.foreground = color }
        // fail shows the reason and enables every button again, so the user can retry or leave.
        fun fail(e: Throwable) {
            say(t.updateFailed(reason(e)), Theme.danger)
            buttons.forEach { it.isEnabled = true }
        }

        later.onClick { d.dispose() }
        postpone.onClick {
            // Stores now plus POSTPONE_MS as text, which postponed compares with the clock on the
            // next automatic check.
            Store.put(POSTPONED_UNTIL, (System.currentTimeMillis() + POSTPONE_MS).toString())
            d.dispose()
        }
        install.onClick {
            // Every button, install included, is disabled so a second download cannot start while
            // one runs.
            buttons.forEach { it.isEnabled = false }
            say(t.updateDownloading, Theme.cyan)
            model.task({ download(info) }) { r ->
                if (!d.isDisplayable) return@task
                r.onFailure { fail(it) }.onSuccess { file ->
                    say(t.updateStarting, Theme.cyan)
                    // Like a restart, the message stays up for 1.5 s before the app quits.
                    Timer(1500) {
                        // onQuit runs only after launch returns without throwing. If it throws,
                        // the dialog stays open and shows the reason.
                        runCatching { launch(file) }.onSuccess { onQuit() }.onFailure { fail(it) }
                    }.apply { isRepeats = false; start() }
                }
            }
        }

        if (required) {
            // DO_NOTHING_ON_CLOSE stops the window from simply closing, and the listener below
            // quits the app instead, so a required update cannot be dismissed. Escape is not bound
            // in this case.
            d.defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
            d.addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) = onQuit()
            })
        } else {
            d.closeWithEscape()
        }
        // Notes need room: 600 by 400 with notes, 600 by 250 without.
        d.size = Dimension(600, if (info.notes.isNotBlank()) 400 else 250)
        d.setLocationRelativeTo(frame)
        d.isVisible = true
    }

    /** A modal dialog like the app's others: title, body, and the buttons in a row on the right. */
    private fun dialog(title: String, body: JComponent, buttons: List<ArxButton>) =
        JDialog(frame, title, Dialog.ModalityType.APPLICATION_MODAL).apply {
            contentPane = GradientPanel().apply {
                layout = BorderLayout(0, 14)
                border = BorderFactory.createEmptyBorder(22, 24, 20, 24)
                add(Theme.label(title, 20f, bold = true), BorderLayout.NORTH)
                add(body, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
                    isOpaque = false
                    buttons.forEach { add(it) }
                }, BorderLayout.SOUTH)
            }
            // Enter presses the last button in the list, which both callers make the primary one.
            rootPane.defaultButton = buttons.last()
        }

    /**
     * Downloads the installer into the temp dir under the file name of its URL. A file whose SHA-256
     * differs from a given one is deleted and fails.
     */
    private fun download(info: UpdateInfo): File {
        // Takes the last path segment before any query and keeps only letters, digits, dot,
        // underscore and hyphen. Example: .../My Setup.exe?t=1 gives My_Setup.exe. Leading dots
        // are stripped, and an empty result becomes setup.exe.
        val name = info.url.substringBefore('?').substringAfterLast('/')
            .replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.').ifEmpty { "setup.exe" }
        // An existing file of the same name in the temp dir is replaced by the copy below.
        val file = File(System.getProperty("java.io.tmpdir"), name)
        val md = MessageDigest.getInstance("SHA-256")
        // The digest stream updates md with every byte Files.copy reads, so the sum covers exactly
        // what was written. use closes the HTTP stream afterwards.
        DigestInputStream(Http.getStream(info.url), md).use {
            Files.copy(it, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // Lowercase hex, two digits per byte, giving 64 characters for SHA-256.
        val sum = md.digest().joinToString("") { "%02x".format(it) }
        // A blank expected sum skips the comparison, and case is ignored when it is compared.
        if (info.sha256.isNotBlank() && !sum.equals(info.sha256, ignoreCase = true)) {
            file.delete()
            throw IOException("SHA-256")
        }
        return file
    }

    private fun launch(file: File) {
        file.setExecutable(true)
        // inheritIO gives the installer this process's standard streams. start does not wait for
        // it to finish.
        ProcessBuilder(file.absolutePath).inheritIO().start()
    }

    /**
     * Exceptions without a message are named by their simple class name.
     */
    private fun reason(e: Throwable) = e.message ?: e.javaClass.simpleName

    private companion object {
        /** Epoch millis until which the automatic check offers nothing that is not required. */
        const val POSTPONED_UNTIL = "updatePostponedUntil"
        /**
         * Three days, 259,200,000 ms. The L keeps the product a Long.
         */
        const val POSTPONE_MS = 3 * 24 * 60 * 60 * 1000L
    }
}
