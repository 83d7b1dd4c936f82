/*
 * Modal dialog that either sends or fetches favourites, chosen by send, using the MAC and key of
 * the other device. Pressing go first normalizes both inputs through FavShare. An invalid value is
 * reported in the status area. Otherwise go is disabled and the request goes to
 * model.sendFavorites or model.fetchFavorites with a callback. A successful send shows the
 * returned text in cyan and re-enables go. A successful fetch closes the dialog. Every error goes
 * through fail.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.FavShare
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
import javax.swing.JTextArea

class FavShareDialog(
  owner: Window,
  private val model: AppModel,
  private val send: Boolean,
) : JDialog(owner, if (send) model.t.favSendTitle else model.t.favFetchTitle,
  Dialog.ModalityType.APPLICATION_MODAL) {

  init {
    val t = model.t
    defaultCloseOperation = DISPOSE_ON_CLOSE

    val mac = HintField("02:1A:79:3C:5E:B1").also { it.autoFormat(::formatMacTyping) }
    val key = HintField("1234-5678").also { it.autoFormat(::formatKeyTyping) }
    val status = textArea(" ", 13f, Theme.muted)
    val go = ArxButton(if (send) t.favSendButton else t.favFetchButton, primary = true)
    val close = ArxButton(t.close).also { it.onClick { dispose() } }

    go.onClick {
      val m = FavShare.normalizeMac(mac.text)
      val k = FavShare.normalizeKey(key.text)
      when {
        // The MAC is checked first, so when both inputs are invalid only the MAC error is shown.
        m == null -> fail(status, go, t.favBadMac)
        k == null -> fail(status, go, t.favBadKey)
        else -> {
          // Disabling go blocks a second request while one is pending; each callback path either
          // re-enables it or disposes the dialog.
          go.isEnabled = false
          status.text = t.favWorking
          status.foreground = Theme.muted
          if (send) model.sendFavorites(m, k) { ok, err ->
            if (err != null) fail(status, go, err) else {
              status.text = ok
              status.foreground = Theme.cyan
              go.isEnabled = true
            }
          }
          else model.fetchFavorites(m, k) { err ->
            if (err != null) fail(status, go, err) else dispose()
          }
        }
      }
    }

    val panel = GradientPanel().apply {
      layout = BorderLayout(0, 14)
      border = BorderFactory.createEmptyBorder(22, 24, 20, 24)
    }
    panel.add(Theme.label(title, size = 20f, bold = true), BorderLayout.NORTH)

    val body = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    body.add(textArea(if (send) t.favSendHint else t.favFetchHint))
    body.add(Box.createVerticalStrut(12))
    body.add(Theme.label(t.favOtherMac, 13f, color = Theme.muted)); body.add(Box.createVerticalStrut(4))
    body.add(mac)
    body.add(Box.createVerticalStrut(10))
    body.add(Theme.label(t.favOtherKey, 13f, color = Theme.muted)); body.add(Box.createVerticalStrut(4))
    body.add(key)
    body.add(Box.createVerticalStrut(8))
    body.add(textArea(t.favWhere, 12f, Theme.muted))
    body.add(Box.createVerticalStrut(10))
    body.add(status)
    // BoxLayout aligns children by alignmentX, so all are set to LEFT_ALIGNMENT to stop mixed
    // defaults from offsetting some rows.
    body.components.forEach { (it as JComponent).alignmentX = Component.LEFT_ALIGNMENT }
    // BoxLayout stretches children up to their maximum size, so capping the height at 40 keeps the
    // fields from growing tall while their width still fills the row.
    listOf(mac, key).forEach { it.maximumSize = Dimension(Int.MAX_VALUE, 40) }
    panel.add(body, BorderLayout.CENTER)

    panel.add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
      isOpaque = false
      add(close); add(go)
    }, BorderLayout.SOUTH)

    contentPane = panel
    // Enter triggers go from anywhere in the dialog.
    rootPane.defaultButton = go
    closeWithEscape()
    size = Dimension(600, 470)
    setLocationRelativeTo(owner)
  }

  /**
   * Shared error path: shows the text in the danger colour and re-enables go so the user can
   * correct the input and retry.
   */
  private fun fail(status: JTextArea, go: ArxButton, text: String) {
    status.text = text
    status.foreground = Theme.danger
    go.isEnabled = true
  }
}
