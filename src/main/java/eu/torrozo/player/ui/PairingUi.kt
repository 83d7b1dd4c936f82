/*
 * Builds the pieces of the pairing screen and the input helpers used around it. pairingQrUrl puts
 * the device MAC, URL-encoded, into the query and the device key, reduced to letters and digits,
 * after the '#'; pairingQrCard draws that address as a QR code above a caption. The two formatters
 * rebuild typed text from scratch, so "aa-bb-cc-dd" becomes "AA:BB:CC:DD" and a MAC stops at 12
 * hex digits. autoFormat attaches such a formatter to a field's document through one listener,
 * with a shared busy flag around its own writes.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.Device
import eu.torrozo.player.core.Portal

import java.awt.Color
import java.net.URLEncoder

import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Adresa pre párovací QR kód s MAC adresou a kľúčom zariadenia. */
fun pairingQrUrl(): String =
    Portal.BASE_URL + "/?mac=" + URLEncoder.encode(Device.mac, "UTF-8") +
        "#k=" + Device.key.filter(Char::isLetterOrDigit)

/** Biela karta s párovacím QR kódom. */
fun pairingQrCard(model: AppModel): javax.swing.JComponent {
    return RoundPanel(Color.WHITE, 24).apply {
        // The QR code fills the centre and the caption sits in the south slot, 8 px below it.
        layout = java.awt.BorderLayout(0, 8)
        border = BorderFactory.createEmptyBorder(18, 18, 14, 18)
        // The address is built once, when the card is made, from the current device values.
        add(QrCode(pairingQrUrl(), 240), java.awt.BorderLayout.CENTER)
        add(
            Theme.label(model.t.scanToPair, 15f, bold = true, color = Color(0x111111)).apply {
                // Centres the caption under the code; a label is left-aligned otherwise.
                horizontalAlignment = javax.swing.SwingConstants.CENTER
            },
            java.awt.BorderLayout.SOUTH,
        )
    }
}

/** Zoskupí MAC adresu po dvojiciach a bez čudných znakov. */
fun formatMacTyping(raw: String): String =
    raw.uppercase().filter { it in '0'..'9' || it in 'A'..'F' }.take(12)
        .chunked(2).joinToString(":")

/** Aktivačný kód formátuje ako „XXXX-XXXX". */
fun formatKeyTyping(raw: String): String {
    val k = raw.uppercase().filter(Char::isLetterOrDigit).take(8)
    // Example: "ab12 cd34" becomes "AB12CD34", then "AB12-CD34". Four characters or fewer get no
    // dash.
    return if (k.length > 4) "${k.substring(0, 4)}-${k.substring(4)}" else k
}

/** Vloží formátovač na textové pole — prepis priamo v priebehu písania. */
fun JTextField.autoFormat(format: (String) -> String) {
    // Set only while this listener writes the text itself, so the events from that write do not
    // start another rewrite.
    var busy = false
    // Insertions, including pastes, reformat the whole text, while deletions only tidy a trailing
    // separator, so backspacing is not undone by the formatter.
    document.addDocumentListener(object : DocumentListener {
        private fun fix() {
            if (busy) return
            // Deferred because a document must not be changed from inside its own listener. The
            // formatter then sees the full text after the edit.
            SwingUtilities.invokeLater {
                // The formatter gets the complete field text, not just the inserted part, so it
                // must accept its own output. Both formatters do: "AB:CD" loses its ':' and is
                // rebuilt as "AB:CD".
                val want = format(text)
                // The comparison skips the write when the text is already formatted, so an edit
                // that changes nothing fires no second round of events.
                if (want != text) {
                    // setText replaces the document content and fires this listener's remove and
                    // insert events synchronously, so busy must be up before the write to make
                    // those events return at once.
                    busy = true
                    text = want
                    // The caret always jumps to the end after a rewrite.
                    caretPosition = want.length
                    busy = false
                }
            }
        }
        // Every insertion schedules a check, even a single typed character.
        override fun insertUpdate(e: DocumentEvent) = fix()
        // Deletions are not reformatted. Only one trailing ':' or '-' is trimmed.
        override fun removeUpdate(e: DocumentEvent) {
            // Ak po mazaní zostane na konci oddeľovač, odstráni sa aj on.
            if (busy) return
            SwingUtilities.invokeLater {
                val t = text
                // Example: deleting the "C" from "AB:C" leaves "AB:", and this step cuts it to
                // "AB".
                if (t.endsWith(":") || t.endsWith("-")) {
                    busy = true
                    text = t.dropLast(1)
                    busy = false
                }
            }
        }
        // This event reports attribute changes, not text edits, so there is nothing to format.
        override fun changedUpdate(e: DocumentEvent) = Unit
    })
}

/** Dialóg sa zavrie klávesom Esc. */
fun JDialog.closeWithEscape() {
    // WHEN_IN_FOCUSED_WINDOW makes Esc work whichever child of the dialog has focus.
    rootPane.registerKeyboardAction(
        { dispose() },
        javax.swing.KeyStroke.getKeyStroke("ESCAPE"),
        javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW,
    )
}
