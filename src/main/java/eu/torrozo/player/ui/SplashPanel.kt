/*
 * Splash screen: the logo above a status line, centered on a gradient background. The status label
 * starts empty and changes only when refresh is called.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel

import java.awt.BorderLayout

import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

/** Počiatočná obrazovka — logo a stav. */
class SplashPanel(private val model: AppModel) : JPanel(BorderLayout()) {
    private val status = Theme.label("", 16f, color = Theme.muted).apply {
        horizontalAlignment = SwingConstants.CENTER
    }

    init {
        add(
            centered(
                column(
                    logo(54f),
                    Box.createVerticalStrut(18) as JComponent,
                    status,
                ),
            ),
            BorderLayout.CENTER,
        )
    }

    fun refresh() {
        // Shows the first non-null of status, portalMessage and the localized loading text; e.g.
        // with no status but a portal message, the message is shown.
        status.text = model.status ?: model.portalMessage ?: model.t.loading
    }
}
