/*
 * Runs the parental-PIN dialogs: ask gates an action behind the PIN, change sets a new
 * four-character PIN after verifying any existing one, and clear removes a PIN after verification.
 * Each dialog gets a check that returns null to accept or a message to show. Each caller reads
 * accepted after showing the dialog to decide whether to continue.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.ParentalPin
import java.awt.Window
import javax.swing.SwingUtilities

/**
 * Parental-PIN prompts for the UI.
 */
object Pin {

    /** Ask for the PIN; run [ok] if correct (or if no locks are active). */
    fun ask(owner: java.awt.Component?, model: AppModel, ok: () -> Unit) {
        // With no locks active, ok runs at once and no dialog is shown.
        if (!model.locksActive) { ok(); return }
        val t = model.t
        val dlg = PinDialog(SwingUtilities.getWindowAncestor(owner),
            t.sectionParental, t.pinEnter) { pin ->
            val blockedMs = ParentalPin.blockedMs()
            // Ceiling division: a partial unit of MIN counts as a whole one, so a remaining MIN +
            // 1 reports 2.
            if (blockedMs > 0) return@PinDialog t.pinBlocked(((blockedMs + MIN - 1) / MIN).toInt())
            // ask verifies through model.unlock, while change and clear call ParentalPin.check
            // directly.
            when (val left = model.unlock(pin)) {
                null -> null                      // correct -> accept
                0 -> t.pinBlocked(5)              // lockout just triggered
                else -> t.pinWrong(left)          // wrong, tries remaining
            }
        }
        dlg.isVisible = true
        if (dlg.accepted) ok()
    }

    /** Set a NEW PIN (asks the current one first when re-keying). */
    fun change(owner: java.awt.Component?, model: AppModel, done: () -> Unit) {
        val t = model.t
        // If no ancestor window is found, owner itself is used when it is a Window.
        val win = SwingUtilities.getWindowAncestor(owner) ?: (owner as? Window)
        fun doNew() {
            // Set by the first dialog's check once a four-character entry passes, and compared
            // against by the second.
            var first = ""
            val p1 = PinDialog(win, t.sectionParental, t.pinNew) { pin ->
                if (pin.length != 4) t.pinFormat else { first = pin; null }
            }
            p1.isVisible = true
            // Cancelling either dialog abandons the change, so nothing is saved and done is not
            // called.
            if (!p1.accepted) return
            val p2 = PinDialog(win, t.sectionParental, t.pinRepeat) { pin ->
                if (pin != first) t.pinMismatch else null
            }
            p2.isVisible = true
            if (!p2.accepted) return
            model.setPin(first)
            done()
        }
        // An existing PIN must be verified first; without one, the new-PIN dialogs open directly.
        if (ParentalPin.isSet()) {
            val cur = PinDialog(win, t.sectionParental, t.pinEnter) { pin ->
                val blockedMs = ParentalPin.blockedMs()
                if (blockedMs > 0) t.pinBlocked(((blockedMs + MIN - 1) / MIN).toInt())
                else when (val left = ParentalPin.check(pin)) {
                    null -> null
                    0 -> t.pinBlocked(5)
                    else -> t.pinWrong(left)
                }
            }
            cur.isVisible = true
            if (cur.accepted) doNew()
        } else doNew()
    }

    /** Remove the PIN (requires the current one). */
    fun clear(owner: java.awt.Component?, model: AppModel, done: () -> Unit) {
        // With no PIN set, clear returns without a dialog and without calling done.
        if (!ParentalPin.isSet()) return
        val t = model.t
        val win = SwingUtilities.getWindowAncestor(owner) ?: (owner as? Window)
        val cur = PinDialog(win, t.sectionParental, t.pinEnter) { pin ->
            val blockedMs = ParentalPin.blockedMs()
            if (blockedMs > 0) t.pinBlocked(((blockedMs + MIN - 1) / MIN).toInt())
            else when (val left = ParentalPin.check(pin)) {
                null -> null
                0 -> t.pinBlocked(5)
                else -> t.pinWrong(left)
            }
        }
        cur.isVisible = true
        // setPin(null) removes the PIN, and done runs only after that.
        if (cur.accepted) { model.setPin(null); done() }
    }
}
