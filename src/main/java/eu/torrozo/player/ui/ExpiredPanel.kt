/*
 * Shows the license-expired screen: a logo, a title, a hint, the device MAC and key, and a button
 * that asks the model to check the license again. The labels and button start with empty text.
 * They show nothing until refresh fills them from the model's strings and Device.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.Device
import eu.torrozo.player.core.Portal
import java.awt.BorderLayout
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * License-expired screen. Shows the MAC address + license key and a
 * re-check button.
 */
class ExpiredPanel(private val model: AppModel) : JPanel(BorderLayout()) {

    private val title: JLabel = Theme.label("", 30f, true, Theme.danger)
    private val hint: JLabel = Theme.label("", 16f, color = Theme.muted)
    private val ids: JLabel = Theme.label("", 15f, color = Theme.gold)
    private val check = ArxButton("", primary = true)

    init {
        val body = column(
            logo(40f),
            Box.createVerticalStrut(24) as JComponent,
            title,
            Box.createVerticalStrut(10) as JComponent,
            hint,
            Box.createVerticalStrut(10) as JComponent,
            ids,
            Box.createVerticalStrut(20) as JComponent,
            check,
        )
        add(centered(body), BorderLayout.CENTER)
        // A click only asks the model to check; this panel does not change its own content.
        check.onClick { model.checkLicense() }
    }

    /**
     * Rebuilds every text from the current strings, so calling it again picks up new values.
     */
    fun refresh() {
        title.text = model.t.licenceExpired
        hint.text = model.t.licenceExpiredHint(Portal.DISPLAY_URL)
        ids.text = "MAC ${Device.mac}   ·   ${model.t.key} ${Device.formattedKey}"
        check.text = model.t.check
    }
}
