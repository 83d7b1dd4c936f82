/*
 * A modal PIN prompt that passes the entered digits to the caller's submit callback and stays open
 * until that callback accepts them or the user cancels. A null result sets accepted and disposes
 * the dialog. A message result is shown under the field, and the field is cleared for another try.
 * Because the dialog is application-modal, callers read accepted after showing it returns. The
 * cancel label's language comes from the stored "lang" value.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.core.Lang
import eu.torrozo.player.core.Store
import eu.torrozo.player.core.Strings
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JPasswordField

/** PIN dialog. [submit] returns an error message, or null to accept. */
internal class PinDialog(
    owner: Window?,
    title: String,
    private val prompt: String,
    private val submit: (String) -> String?,
) : JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL) {
    /**
     * Only go() sets this to true, so cancel, Escape and closing the window all leave it false.
     */
    var accepted = false
        private set

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        val field = JPasswordField().apply {
            font = Theme.font(28f, true)
            horizontalAlignment = JPasswordField.CENTER
            background = Theme.card
            foreground = Theme.text
            caretColor = Theme.cyan
            border = BorderFactory.createEmptyBorder(8, 14, 8, 14)
            maximumSize = Dimension(220, 56)
            preferredSize = Dimension(220, 56)
        }
        // A one-space placeholder gives the error label a height before any message appears.
        val msg = Theme.label(" ", 13f, color = Theme.danger)
        val ok = ArxButton("OK", primary = true)
        // Matches the stored "lang" value against enum names, and falls back to
        // Strings.defaultLang() when it is missing or unknown.
        val lang = Lang.entries.find { it.name == Store.get("lang") } ?: Strings.defaultLang()
        val s = Strings(lang)
        val cancel = ArxButton(s.favCancel)

        fun go() {
            // Non-digits are dropped before submit, so "12a3" is checked as "123", and an empty
            // field submits "".
            val pin = String(field.password).filter { it.isDigit() }
            val err = submit(pin)
            if (err == null) {
                accepted = true
                dispose()
            } else {
                msg.text = err
                // The error text stays until the next submit replaces it, while the field is
                // emptied at once.
                field.text = ""
            }
        }

        ok.onClick(::go)
        cancel.onClick { dispose() }

        val body = GradientPanel().apply {
            layout = BorderLayout(0, 12)
            border = BorderFactory.createEmptyBorder(20, 26, 18, 26)
            add(Theme.label(prompt, 18f, bold = true), BorderLayout.NORTH)
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(field)
                add(Box.createVerticalStrut(8))
                add(msg)
            }.also { p -> p.components.forEach { (it as JComponent).alignmentX = Component.LEFT_ALIGNMENT } }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
                isOpaque = false
                add(cancel)
                add(ok)
            }, BorderLayout.SOUTH)
        }
        contentPane = body
        // Enter in the password field activates this default button and so runs go().
        rootPane.defaultButton = ok
        closeWithEscape()
        size = Dimension(380, 230)
        setLocationRelativeTo(owner)
    }
}
