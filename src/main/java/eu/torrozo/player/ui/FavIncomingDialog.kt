package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.JPanel

/**
 * Offers incoming favorites to be applied as [Replace] (overwrite the current
 * Favorites) or [Add] (merge with what's already here), or cancelled.
 *
 * Non-dismissible: there's no way out except one of the three actions below.
 */
class FavIncomingDialog(owner: Window, private val model: AppModel)
    : JDialog(owner, model.t.favIncomingTitle, Dialog.ModalityType.APPLICATION_MODAL) {

    init {
        val t = model.t
        val inc = model.favIncoming
        // Closing is routed through the windowClosing listener below rather than closing directly.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE

        // Joins the label and "(from)", dropping null or blank parts. If both are missing, the
        // result is "".
        val from = listOf(inc?.fromLabel, inc?.from?.takeIf { it.isNotBlank() }?.let { "($it)" })
            .filter { !it.isNullOrBlank() }.joinToString(" ")
        // With no pending offer, the count shown is 0.
        val count = inc?.items?.size ?: 0

        val text = textArea("${t.favIncomingText(count, from)}\n\n${t.favIncomingHint}", size = 15f)
        val replace = ArxButton(t.favReplace, primary = true)
        val add = ArxButton(t.favAdd)
        val cancel = ArxButton(t.favCancel)

        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
            isOpaque = false
            // This order puts the primary Replace button rightmost in the right-aligned row.
            add(cancel); add(add); add(replace)
        }

        /** Runs one decision, then shows the result in-place before closing. */
        fun decide(merge: Boolean?) {
            // A null result closes the dialog without showing a summary.
            val result = model.decideIncomingFavorites(merge) ?: run { dispose(); return }
            text.text = buildString {
                append(t.favApplied(result.applied))
                if (result.unmatched > 0) append("\n\n").append(t.favUnmatched(result.unmatched))
            }
            buttons.removeAll()
            val ok = ArxButton("OK", primary = true)
            ok.onClick { dispose() }
            buttons.add(ok); buttons.revalidate(); buttons.repaint()
            rootPane.defaultButton = ok
            // Once decided, the window's close action just disposes of the dialog.
            defaultCloseOperation = DISPOSE_ON_CLOSE
        }
        replace.onClick { decide(true) }
        add.onClick { decide(false) }
        cancel.onClick { decide(null) }

        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                // While the offer is still pending, closing counts as cancel;
                // otherwise the dialog just closes.
                if (model.favIncoming != null) decide(null) else dispose()
            }
        })

        val root = GradientPanel().apply {
            layout = BorderLayout(0, 14)
            border = BorderFactory.createEmptyBorder(22, 24, 20, 24)
            add(Theme.label(t.favIncomingTitle, size = 20f, bold = true), BorderLayout.NORTH)
            add(text, BorderLayout.CENTER)
            add(buttons, BorderLayout.SOUTH)
        }
        contentPane = root
        // Enter means Replace until a decision switches the default to OK.
        rootPane.defaultButton = replace
        size = Dimension(600, 300)
        setLocationRelativeTo(owner)
    }
}
