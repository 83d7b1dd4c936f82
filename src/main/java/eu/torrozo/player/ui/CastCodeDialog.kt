/*
 * A modal dialog that asks the model for a Cast pairing code and shows it in large cyan digits, or
 * shows an error message. The dialog shares model.castPairedName with the model. It clears this
 * field before making the request. A 500 ms Swing timer then polls the field. When a name appears,
 * the dialog consumes it, shows a "paired" message and closes itself two seconds later. Closing
 * the window stops the polling timer.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.CastError
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.Timer

/** Modální dialog s ověřovacím kódem Castu. */
class CastCodeDialog(owner: Window, private val model: AppModel) :
    JDialog(owner, model.t.castPairTitle, Dialog.ModalityType.APPLICATION_MODAL) {

    init {
        val t = model.t
        defaultCloseOperation = DISPOSE_ON_CLOSE
        val info = Theme.label(html(t.castPairText, 460), 15f)
        // The ellipsis is a placeholder until the castCode callback supplies a code or an error.
        val code = Theme.label("…", 64f, true, Theme.cyan).apply {
            horizontalAlignment = SwingConstants.CENTER
        }
        val hint = Theme.label(t.castPairHint, 13f, color = Theme.muted)
        val close = ArxButton(t.close, primary = true)
        close.onClick { dispose() }

        val card = RoundPanel(Theme.panel, 22).apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(20, 24, 20, 24)
            // CENTER_ALIGNMENT centres each child on the BoxLayout's vertical axis; the safe cast
            // is needed because the list holds plain Components.
            listOf(info, Box.createVerticalStrut(18), code, Box.createVerticalStrut(14), hint)
                .forEach { (it as? JComponent)?.alignmentX = CENTER_ALIGNMENT; add(it) }
        }
        contentPane = GradientPanel().apply {
            layout = BorderLayout(0, 14)
            border = BorderFactory.createEmptyBorder(18, 20, 18, 20)
            add(card, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false; add(close) }, BorderLayout.SOUTH)
        }
        closeWithEscape()
        rootPane.defaultButton = close

        // Cleared first so that a name left over from an earlier pairing cannot close this dialog
        // on the first tick.
        model.castPairedName = null
        // A code such as "123456" is shown as "123 456". If no code arrives, the label switches to
        // a smaller danger-coloured error, using CastError.OTHER when no error is given.
        model.castCode { c, e ->
            if (c != null) code.text = "${c.substring(0, 3)} ${c.substring(3)}"
            else { code.font = Theme.font(16f); code.foreground = Theme.danger
                code.text = t.castError(e ?: CastError.OTHER) }
        }
        // automatické zavření po spárování
        val watch = Timer(500) {
            model.castPairedName?.let { name ->
                model.castPairedName = null
                code.font = Theme.font(18f, true)
                code.text = t.castPaired(name)
                // This one-shot timer leaves the paired message visible for 2 s before disposing.
                Timer(2000) { dispose() }.apply { isRepeats = false; start() }
            }
        }
        watch.start()
        // windowClosed fires after dispose; stopping here ends the repeating poll with the dialog.
        addWindowListener(object : WindowAdapter() { override fun windowClosed(e: WindowEvent) { watch.stop() } })
        // The width is raised to at least 560 px while the packed height is kept.
        pack(); minimumSize = Dimension(560, size.height); setLocationRelativeTo(owner)
    }
}
