/*
 * Builds the pairing screen. A rounded card stacks the logo, a localized title and steps, the
 * device MAC and formatted key with copy buttons, a portal button and two status labels, and it
 * sits centred beside the pairing QR card. The MAC and key are set once at construction, but every
 * other caption starts empty and is only filled by refresh. A half-second timer animates the
 * waiting label, and a copy action puts a confirmation in that label, which the animation then
 * leaves in place.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.Device
import eu.torrozo.player.core.Portal
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.Timer

/**
 * Pairing screen: MAC + passkey + instructions, with copy buttons and a
 * pairing QR card beside it.
 */
class PairingPanel(private val model: AppModel) : JPanel(BorderLayout()) {

    private val title = Theme.label("", 28f, true)
    private val steps = JTextArea().apply {
        isEditable = false; isOpaque = false; font = Theme.font(16f)
        foreground = Theme.muted; border = null
    }
    /**
     * Read from Device only here; refresh never updates these two labels.
     */
    private val macValue = Theme.label(Device.mac, 34f, true, Theme.gold)
    private val keyValue = Theme.label(Device.formattedKey, 34f, true, Theme.gold)
    private val macLabel = Theme.label("", 14f, color = Theme.muted)
    private val keyLabel = Theme.label("", 14f, color = Theme.muted)
    private val waiting = Theme.label("", 15f, color = Theme.cyan)
    private val error = Theme.label("", 14f, color = Theme.danger)

    private val copyMac = ArxButton("")
    private val copyKey = ArxButton("")
    private val open = ArxButton("", true)

    init {
        val card = RoundPanel(Theme.panel, 28).apply {
            layout = GridBagLayout()
            border = BorderFactory.createEmptyBorder(36, 48, 36, 48)
        }
        // gridy starts at -1 because row increments it before adding, so the first row lands at 0;
        // every row spans both columns and is left-aligned.
        val c = GridBagConstraints().apply { gridx = 0; gridwidth = 2; anchor = GridBagConstraints.WEST; insets = Insets(4, 0, 4, 0); gridy = -1 }
        // Each call overwrites the top inset, so a row's spacing depends only on its own top
        // argument.
        fun row(comp: JComponent, top: Int = 4) { c.gridy += 1; c.insets = Insets(top, 0, 4, 0); card.add(comp, c) }

        row(logo(26f))
        row(title, top = 18)
        row(steps, top = 10)
        row(macLabel, top = 24)
        row(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false; add(macValue); add(Box.createHorizontalStrut(18)); add(copyMac)
        })
        row(keyLabel, top = 12)
        row(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false; add(keyValue); add(Box.createHorizontalStrut(18)); add(copyKey)
        })
        row(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(open) }, top = 24)
        row(waiting, top = 18)
        row(error, top = 4)

        // the card and the QR side by side, centred
        val center = JPanel(FlowLayout(FlowLayout.CENTER, 28, 0)).apply {
            isOpaque = false
            add(card)
            add(pairingQrCard(model))
        }
        add(centered(center), BorderLayout.CENTER)

        copyMac.onClick { copy(Device.mac) }
        copyKey.onClick { copy(Device.formattedKey) }
        // Any exception from getting the desktop or browsing is discarded, so a failed click has
        // no visible effect.
        open.onClick { runCatching { Desktop.getDesktop().browse(URI(Portal.BASE_URL)) } }

        // animate the dots of the "waiting" label while the panel is showing
        Timer(500) { if (isShowing) { dotCount = (dotCount + 1) % 4; waiting.text = waitText() } }.start()
    }

    /**
     * Counts 0, 1, 2, 3, 0 on each tick while the panel is showing, and gives the number of
     * periods waitText appends.
     */
    private var dotCount = 0
    private fun waitText(): String {
        val t = model.t
        // After copy has written its confirmation, the text is returned unchanged so the animation
        // keeps it; otherwise the ellipsis is removed and dotCount periods are added, so two
        // periods after the second tick.
        return if (waiting.text.startsWith(t.copied)) waiting.text
        else t.pairWaiting.removeSuffix("…") + ".".repeat(dotCount)
    }

    private fun copy(text: String) {
        // A null owner means no callback when another program later replaces the clipboard
        // contents.
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(text), null)
        waiting.text = "${model.t.copied}: $text"
    }

    /**
     * Re-reads every caption from model.t and shows a blank error line when there is no portal
     * message; the waiting label is left to the timer.
     */
    fun refresh() {
        val t = model.t
        title.text = t.pairTitle
        steps.text = t.pairSteps(Portal.DISPLAY_URL)
        macLabel.text = t.mac
        keyLabel.text = t.key
        copyMac.text = t.copy
        copyKey.text = t.copy
        open.text = t.openPortal
        error.text = model.portalMessage ?: ""
    }
}
