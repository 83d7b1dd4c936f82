/*
 * Shows a modal dialog that lists saved Cast TVs, pairs new ones by code, sends the current media
 * to a chosen TV, then swaps the list for a Stop screen. Data flows reload → model.castTvs →
 * showTvs, which builds one row per TV; a row's Send goes through send → the media resolver →
 * model.castSend → showSent. A successful pair goes straight into send with the new TV. The busy
 * flag lets only one pair or send run at a time and pauses polling. sentTo, once set, freezes the
 * list so no later reload can replace the Stop screen.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.CastError
import eu.torrozo.player.core.CastMedia
import eu.torrozo.player.core.CastTv

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.Timer

/**
 * Drives sending a media item to a Cast TV. Two phases: pick/forget saved TVs, and once one has
 * received the item, show which TV it went to and offer Stop. The list re-polls every few seconds
 * so the online label updates without a manual refresh.
 */
class CastSendDialog(
    owner: Window,
    private val model: AppModel,
    private val media: ((CastMedia?) -> Unit) -> Unit,
    private val onSent: () -> Unit,
) : JDialog(owner, model.t.castTitle, Dialog.ModalityType.APPLICATION_MODAL) {

    private val t = model.t
    private val list = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val status = Theme.label(" ", 13f, color = Theme.muted)
    private val code = HintField(t.castCodeHint).apply { preferredSize = Dimension(180, 34) }
    private val pairButton = ArxButton(t.castPair)
    /**
     * True while a pair or send request is pending; it blocks a second request and skips timer
     * reloads until the callback clears it.
     */
    private var busy = false
    /**
     * Set only after castSend reports no error; from then on reload and the timer leave the list
     * alone.
     */
    private var sentTo: CastTv? = null

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        val close = ArxButton(t.close, primary = true)
        close.onClick { dispose() }
        pairButton.onClick { pair() }
        code.addActionListener { pair() }

        val addRow = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)).apply {
            isOpaque = false
            add(Theme.label(t.castAdd, 14f, color = Theme.muted))
            add(code)
            add(pairButton)
        }
        val card = RoundPanel(Theme.panel, 22).apply {
            layout = BorderLayout(0, 14)
            border = BorderFactory.createEmptyBorder(16, 20, 16, 20)
            add(list, BorderLayout.CENTER)
            add(JPanel(BorderLayout(0, 8)).apply { isOpaque = false; add(addRow, BorderLayout.NORTH); add(status, BorderLayout.SOUTH) }, BorderLayout.SOUTH)
        }
        contentPane = GradientPanel().apply {
            layout = BorderLayout(0, 14)
            border = BorderFactory.createEmptyBorder(18, 20, 18, 20)
            add(card, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false; add(close) }, BorderLayout.SOUTH)
        }
        closeWithEscape()
        list.add(Theme.label(t.loading, 14f, color = Theme.muted))
        reload()
        // Fires every 5000 ms but does nothing while a request is pending or after a send has
        // succeeded.
        val poll = Timer(5000) { if (!busy && sentTo == null) reload() }
        poll.start()
        addWindowListener(object : WindowAdapter() {
            // The timer is otherwise never stopped, so it would keep calling reload after the
            // dialog is gone.
            override fun windowClosed(e: WindowEvent) = poll.stop()
        })
        preferredSize = Dimension(620, 440)
        pack()
        setLocationRelativeTo(owner)
    }

    /**
     * Wraps text at 520 px; errors are drawn in the danger colour, all other messages in cyan.
     */
    private fun message(text: String, error: Boolean = false) {
        status.text = html(text, 520); status.foreground = if (error) Theme.danger else Theme.cyan
    }

    private fun reload() {
        model.castTvs { tvs, e ->
            if (sentTo != null) return@castTvs                      // already sent — don't wipe the screen
            if (tvs == null) {                                      // keep the last list on a transient failure
                // Shows the error only when the list holds at most one component: the loading
                // label, an earlier error or the "none" label. Each TV row adds a row and a strut,
                // so one TV already makes 2 components and is kept.
                if (list.componentCount <= 1) {
                    list.removeAll()
                    list.add(Theme.label(html(t.castError(e ?: CastError.OTHER), 520), 14f, color = Theme.danger))
                    list.revalidate(); list.repaint()
                }
                return@castTvs
            }
            showTvs(tvs)
        }
    }

    /**
     * Rebuilds the list from scratch, adding one row plus an 8 px strut per TV; an empty list
     * shows the "none" label instead.
     */
    private fun showTvs(tvs: List<CastTv>) {
        list.removeAll()
        if (tvs.isEmpty()) list.add(Theme.label(html(t.castNone, 520), 14f, color = Theme.muted))
        tvs.forEach { tv ->
            val row = RoundPanel(Theme.card, 14).apply {
                layout = BorderLayout(12, 0)
                border = BorderFactory.createEmptyBorder(10, 14, 10, 14)
                maximumSize = Dimension(Int.MAX_VALUE, 64)
                alignmentX = Component.LEFT_ALIGNMENT
            }
            val names = JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(Theme.label(tv.name, 16f, bold = true))
                add(Theme.label(if (tv.online) t.castOnline else t.castOffline, 12f,
                    color = if (tv.online) Theme.cyan else Theme.muted))
            }
            val sendBtn = ArxButton(t.castSend, primary = true).apply { icon = Icons.cast(16) }
            sendBtn.onClick { send(tv) }
            val forget = ArxButton(t.castForget)
            // Redraws at once from the list captured for this render without the forgotten id,
            // instead of waiting for the next poll.
            forget.onClick { model.castForget(tv); showTvs(tvs.filter { it.id != tv.id }) }
            row.add(names, BorderLayout.CENTER)
            row.add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false; add(sendBtn); add(forget) }, BorderLayout.EAST)
            list.add(row); list.add(Box.createVerticalStrut(8))
        }
        list.revalidate(); list.repaint()
    }

    /** Resolve the loaded video to a Cast item, then send it to [tv]. */
    private fun send(tv: CastTv) {
        // Ignored while another pair or send is pending, so repeated clicks cannot start parallel
        // sends.
        if (busy) return
        busy = true; message(t.loading)
        media { item ->
            if (item == null) { busy = false; message(t.castError(CastError.MEDIA), error = true); return@media }
            model.castSend(tv, item) { err ->
                busy = false
                if (err != null) message(t.castError(err), error = true)
                else { sentTo = tv; onSent(); showSent(tv) }
            }
        }
    }

    private fun showSent(tv: CastTv) {
        list.removeAll()
        list.add(Theme.label(t.castSent(tv.name), 18f, bold = true, color = Theme.cyan).apply { alignmentX = Component.LEFT_ALIGNMENT })
        list.add(Box.createVerticalStrut(14))
        val stopBtn = ArxButton(t.castStop)
        stopBtn.alignmentX = Component.LEFT_ALIGNMENT
        stopBtn.onClick {
            stopBtn.isEnabled = false
            // The button stays disabled while the stop request runs; on success the dialog closes,
            // and on error the button is re-enabled and the error shown.
            model.castStop(tv) { err -> if (err == null) dispose() else { stopBtn.isEnabled = true; message(t.castError(err), error = true) } }
        }
        list.add(stopBtn)
        // Clears any leftover "loading" or error text from the send.
        status.text = " "
        list.revalidate(); list.repaint()
    }

    private fun pair() {
        // Keeps digits only, so "12 34-56" becomes "123456", which passes the six-digit check.
        val c = code.text.filter { it.isDigit() }
        // A wrong length always shows the hint as an error. A valid code while busy is dropped
        // silently.
        if (busy || c.length != 6) { if (c.length != 6) message(t.castCodeHint, error = true); return }
        busy = true; pairButton.isEnabled = false; message(t.loading)
        // The field is cleared whatever the outcome. A paired TV is sent to right away, and a
        // failure without an error code is shown as OTHER.
        model.castPair(c) { tv, err ->
            busy = false; pairButton.isEnabled = true; code.text = ""
            if (tv == null) message(t.castError(err ?: CastError.OTHER), error = true) else send(tv)
        }
    }
}
