/*
 * Builds the modal settings window: labelled controls grouped under headings in a two-column
 * GridBag panel, wrapped in a scroll pane above a right-aligned button bar. Most controls apply
 * their change at once, either as Store keys or through AppModel properties and calls, so closing
 * the dialog saves nothing extra. A skin or playlist change disposes the dialog and calls
 * onRestart, while language, audio and buffer changes only show a restart hint. After pack the
 * window is widened for a scroll bar, clamped to the usable screen height and moved inside the
 * screen bounds.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.AppModel
import eu.torrozo.player.core.Device
import eu.torrozo.player.core.Lang
import eu.torrozo.player.core.ParentalPin
import eu.torrozo.player.core.Store
import eu.torrozo.player.core.Strings

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.text.SimpleDateFormat
import java.util.Date

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.plaf.basic.BasicComboBoxUI

/**
 * Settings modal. The rows live in a scrollable region so the dialog can
 * shrink to the screen and still show every row.
 */
class SettingsDialog(
    owner: JFrame,
    private val model: AppModel,
    private val version: String,
    /** Called after the dialog closes for a change that needs a restart. */
    private val onRestart: () -> Unit,
    private val onCheckUpdates: () -> Unit = {},
) : JDialog(owner, model.t.settings, true) {

    /** Live-buffer sizes in ms the user may pick. */
    private val buffers = listOf(500, 1000, 1500, 3000, 5000)

    // Rows are added top-down by addRow and addSection, which share one mutable GridBagConstraints
    // and one row counter, so the order of calls below is the vertical order of the rows.
    init {
        val t = model.t

        // The backdrop gets the scroll pane in CENTER and the button bar in SOUTH at the end of
        // construction.
        val rootPanel = GradientPanel().apply {
            layout = BorderLayout()
            border = BorderFactory.createEmptyBorder(20, 24, 20, 24)
        }
        val panel = RoundPanel(Theme.panel, 22).apply {
            layout = GridBagLayout()
            border = BorderFactory.createEmptyBorder(14, 22, 18, 22)
        }
        // Every helper changes this one object in place; a helper that changes insets or gridwidth
        // must restore them, or later rows inherit the span or padding.
        val c = GridBagConstraints().apply {
            insets = Insets(6, 6, 6, 6)
            anchor = GridBagConstraints.WEST
        }
        // Next free grid row; each placement increments it after adding its cells.
        var row = 0

        // The label in column 0 keeps its natural width (weightx 0, no fill) and the component in
        // column 1 takes all spare width; it relies on gridwidth being back at 1.
        fun addRow(label: String, comp: JComponent) {
            c.gridx = 0; c.gridy = row; c.weightx = 0.0; c.fill = GridBagConstraints.NONE
            panel.add(Theme.label(label, 14f, color = Theme.muted), c)
            c.gridx = 1; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL
            panel.add(comp, c)
            row++
        }

        // Small UPPERCASE section heading spanning both columns — groups the
        // rows so the dense dialog is scannable at a glance.
        fun addSection(title: String) {
            c.gridx = 0; c.gridy = row; c.gridwidth = 2
            c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL
            // The first heading (row 0) gets a 4 px top inset and later ones get 18 px, to
            // separate the groups.
            c.insets = Insets(if (row == 0) 4 else 18, 6, 4, 6)
            panel.add(Theme.label(title.uppercase(), 12f, bold = true, color = Theme.cyan), c)
            // Restores single-column cells and normal padding for the following addRow calls.
            c.insets = Insets(6, 6, 6, 6); c.gridwidth = 1
            row++
        }

        addSection(t.sectionLook)

        // Items follow SkinId.entries order, so a skin's ordinal is its combo index and
        // entries[selectedIndex] maps back.
        val skinBox = combo(SkinId.entries.map { it.label(model.lang) }).apply {
            selectedIndex = Theme.skin.ordinal
        }
        // The selection is set before the listener is attached, so filling the combo neither
        // writes the Store nor triggers a restart; the other combos follow the same order.
        skinBox.addActionListener {
            val newSkin = SkinId.entries[skinBox.selectedIndex]
            // The choice is stored even when the current skin is picked again; only a different
            // skin closes the dialog and restarts.
            Store.put("skin", newSkin.name)
            if (newSkin != Theme.skin) {
                dispose()
                onRestart()
            }
        }
        addRow(t.skinColor, skinBox)

        addSection(t.sectionLanguage)

        // UI language.
        val langBox = combo(Lang.entries.map { it.label }).apply {
            // Qualified because inside apply a bare model would resolve to the combo box's own
            // ComboBoxModel.
            selectedIndex = this@SettingsDialog.model.lang.ordinal
        }
        // Starts as a single space so the label already has a line's height; the language, audio
        // and buffer listeners all write the restart notice here.
        val langHint = Theme.label(" ", 12f, color = Theme.gold)
        langBox.addActionListener {
            // The model's language changes at once and the title is re-read, but the other labels
            // were built from the old t and keep their text until restart.
            model.lang = Lang.entries[langBox.selectedIndex]
            title = model.t.settings
            langHint.text = model.t.restartNeeded
        }
        addRow(t.menuLanguage, langBox)

        // Preferred audio languages 1 to 3; the empty code means unused.
        val audioCodes = listOf("") + Strings.AUDIO_LANGS
        // Three combos with identical items, one per preference slot n, stored under keys audio1
        // to audio3.
        for (n in 1..3) {
            val box = combo(audioCodes.map { if (it.isEmpty()) t.unused else t.audioLangName(it) })
            // A code not in the list gives indexOf -1, which coerceAtLeast(0) turns into the
            // unused entry at index 0.
            box.selectedIndex = audioCodes.indexOf(model.audioLanguage(n)).coerceAtLeast(0)
            box.addActionListener {
                // Index 0 stores the empty string, which marks the slot unused.
                Store.put("audio$n", audioCodes[box.selectedIndex])
                langHint.text = model.t.restartNeeded
            }
            addRow(t.audioLanguage(n), box)
        }

        addSection(t.sectionPlayback)

        // Active playlist; a successful switch closes the dialog and restarts.
        val plBox = combo(model.playlists.map { it.name + if (it.xtream != null) "  (Xtream)" else "  (M3U)" })
        // Entries follow model.playlists order, so plIndex is also the combo index.
        plBox.selectedIndex = model.plIndex
        plBox.addActionListener {
            // When selectPlaylist returns false the dialog stays open with no restart.
            if (model.selectPlaylist(plBox.selectedIndex)) {
                dispose(); onRestart()
            }
        }
        addRow(t.playlist, plBox)

        // Live-stream jitter buffer.
        val bufBox = combo(buffers.map { "$it ms" }).apply {
            // The default 1500 is the third entry; a stored value not among the choices, say 2000,
            // gives -1 and falls back to index 2, which shows 1500 ms.
            val idx = buffers.indexOf(Store.int("liveBuffer", 1500))
            selectedIndex = if (idx < 0) 2 else idx
        }
        bufBox.addActionListener {
            Store.put("liveBuffer", buffers[bufBox.selectedIndex].toString())
            // The user set an explicit floor — retire the adaptive one.
            Store.put("liveBufferExtra", "0")
            langHint.text = model.t.restartNeeded
        }
        addRow(t.buffer, bufBox)

        // Show the adaptive extra buffer, if any.
        val extraMs = Store.int("liveBufferExtra", 0)
        // The adaptive row is built once, only when the stored extra is above zero, and is not
        // updated when the listener above resets it.
        if (extraMs > 0) {
            c.gridx = 1; c.gridy = row
            // Only gridx and gridy change, so this cell keeps the column-1 weight and horizontal
            // fill left by the last addRow.
            panel.add(Theme.label("+$extraMs ms  (${t.bufferAdaptive})", 12f, color = Theme.muted), c)
            row++
        }

        val adult = JCheckBox(t.adultChannels).apply {
            // Qualified because a bare model here would be the checkbox's own ButtonModel.
            isSelected = this@SettingsDialog.model.showAdult
            font = Theme.font(14f); foreground = Theme.text; isOpaque = false
            addActionListener { this@SettingsDialog.model.showAdult = isSelected }
        }
        addRow("18+", adult)
        // The shared restart hint sits in column 1 under the 18+ row.
        c.gridx = 1; c.gridy = row
        panel.add(langHint, c); row++

        addSection(t.sectionParental)

        // Rodičovský PIN — správa zamykání.
        val pinStatus = Theme.label(if (ParentalPin.isSet()) t.pinIsSet else t.pinNotSet, 14f)
        val pinSet = ArxButton(if (ParentalPin.isSet()) t.pinChangeButton else t.pinSetButton)
        val pinClear = ArxButton(t.pinClearButton).apply { isVisible = ParentalPin.isSet() }
        // Immediate lock; only offered when a PIN is set.
        val lockNowBtn = ArxButton(t.lockNow).apply {
            isVisible = ParentalPin.isSet()
            toolTipText = t.lockNowHint
        }
        // Re-reads ParentalPin after the Pin dialogs report back, so the status text, button text
        // and the visibility of the clear and lock buttons match the current PIN state.
        fun refreshPinUi() {
            val set = ParentalPin.isSet()
            pinStatus.text = if (set) t.pinIsSet else t.pinNotSet
            pinSet.text = if (set) t.pinChangeButton else t.pinSetButton
            pinClear.isVisible = set
            lockNowBtn.isVisible = set
        }
        pinSet.onClick { Pin.change(this, model) { refreshPinUi() } }
        pinClear.onClick { Pin.clear(this, model) { refreshPinUi() } }
        // Locks through the model and closes settings in the same click.
        lockNowBtn.onClick { model.lockNow(); dispose() }
        addRow(t.pinRow, JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            add(pinStatus); add(Box.createHorizontalStrut(14))
            add(pinSet); add(Box.createHorizontalStrut(8))
            add(pinClear); add(Box.createHorizontalStrut(8))
            add(lockNowBtn)
        })

        // Správa kanálů — rules manager.
        // Summary line shows counters; "Edit…" opens the full dialog.
        run {
            // Shown counters: hidden groups plus hidden channels, then locked groups plus locked
            // channels.
            val r = model.rules
            val summary = Theme.label(t.manageValue(
                r.hiddenGroups.size + r.hiddenChannels.size,
                r.lockedGroups.size + r.lockedChannels.size), 14f)
            val edit = ArxButton(t.manageEdit).apply {
                // Editing is only offered once model.data is present.
                isEnabled = this@SettingsDialog.model.data != null
            }
            edit.onClick {
                // The summary is recomputed from model.rules after the setVisible call returns.
                RulesDialog(this, model).isVisible = true
                val r2 = model.rules
                summary.text = t.manageValue(
                    r2.hiddenGroups.size + r2.hiddenChannels.size,
                    r2.lockedGroups.size + r2.lockedChannels.size)
            }
            addRow(t.manageChannels, JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                add(summary); add(Box.createHorizontalStrut(14)); add(edit)
            })
        }

        addSection(t.sectionAccount)

        val a = model.account
        // Day and month come out without zero padding.
        val dateFmt = SimpleDateFormat("d.M.yyyy")
        if (a != null) {
            // expiresAt is read as epoch milliseconds through Date; a null expiry shows the
            // unlimited text.
            val exp = a.expiresAt?.let { dateFmt.format(Date(it)) } ?: t.unlimited
            // Null parts are dropped, such as a missing connection limit or a non-trial account,
            // before joining with a middle dot.
            val extra = listOfNotNull(
                a.status, a.maxConnections?.let { "${t.connections}: $it" }, if (a.trial) t.trial else null,
            ).joinToString("  ·  ")
            addRow(t.account, Theme.label("${a.username}  ·  ${t.expires} $exp  ·  $extra", 14f))
        }
        model.license?.let { lic ->
            val lifeStr = if (lic.lifetime) t.lifetime else t.trialUntil(lic.until ?: "?", lic.daysLeft)
            addRow(t.licence, Theme.label(lifeStr, 14f))
        }
        addRow(
            t.device,
            Theme.label("MAC ${Device.mac}   ·   ${t.key} ${Device.formattedKey}", 14f, color = Theme.gold),
        )

        // Favourites sharing: "send" opens the share dialog over this one;
        // "fetch" closes settings and opens it in fetch mode over the main window.
        val favSend = ArxButton(t.favSendTitle)
        // Send opens over this dialog, so settings stay open beneath it; fetch disposes settings
        // first and opens over the owner frame.
        favSend.onClick { FavShareDialog(this, model, true).isVisible = true }
        val favFetch = ArxButton(t.favFetchTitle)
        favFetch.onClick { dispose(); FavShareDialog(owner, model, false).isVisible = true }
        addRow(t.favShareRow, JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            add(favSend); add(Box.createHorizontalStrut(10)); add(favFetch)
        })

        // Cast: pair a phone via a code; "forget" clears the paired phones.
        addSection(t.castSection)
        // The status label is refreshed after the pair dialog returns and when the forget callback
        // runs.
        val castStatus = Theme.label(t.castPhones(model.castPhones), 14f)
        val castPair = ArxButton(t.castPairButton).apply { icon = Icons.cast(16) }
        castPair.onClick {
            CastCodeDialog(this, model).isVisible = true
            castStatus.text = t.castPhones(model.castPhones)
        }
        val castForget = ArxButton(t.castForgetButton)
        castForget.onClick {
            // Disabled until the forget callback runs, to block repeated requests; a non-null
            // error shows the cast error text, otherwise the forgot text.
            castForget.isEnabled = false
            model.castForgetPhones { error ->
                castForget.isEnabled = true
                castStatus.text = error?.let(t::castError) ?: t.castForgot
            }
        }
        addRow(t.castPairRow, JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            add(castStatus)
            add(Box.createHorizontalStrut(14)); add(castPair)
            add(Box.createHorizontalStrut(10)); add(castForget)
        })

        addRow(t.version, Theme.label(version, 14f))

        // Update + refresh + close. Update is opt-in: one explicit button.
        val updateBtn = ArxButton(t.checkUpdates)
        // Closes settings before running the update check passed in by the caller.
        updateBtn.onClick { dispose(); onCheckUpdates() }
        val refresh = ArxButton(t.refresh)
        // Refreshes the portal and re-checks the licence, then closes.
        refresh.onClick { model.refreshPortal(); model.checkLicense(); dispose() }
        val close = ArxButton(t.close, true)
        close.onClick { dispose() }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(16, 0, 0, 0)
            add(updateBtn); add(refresh); add(close)
        }
        // Put the rows in a scrollable region so the dialog never pushes the
        // bottom buttons off-screen. Scroll bar only appears when actually needed.
        val scroll = JScrollPane(panel).apply {
            Theme.styleScroll(this)
            isOpaque = false
            viewport.isOpaque = false
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 18
        }
        rootPanel.add(scroll, BorderLayout.CENTER)
        rootPanel.add(buttons, BorderLayout.SOUTH)
        contentPane = rootPanel
        // Close is the default button, so Enter closes the dialog.
        rootPane.defaultButton = close
        closeWithEscape()
        pack()
        // Clamp height to the screen; the tall content scrolls via `scroll`.
        val scr = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        // pack sizes the content with no scroll bar, so the bar's width is added for when one
        // appears; the width is never below 640.
        val w = (size.width + scroll.verticalScrollBar.preferredSize.width).coerceAtLeast(640)
        // Height is capped 20 px below the usable screen height, and the scroll pane takes up the
        // rest of the content.
        val h = size.height.coerceAtMost(scr.height - 20)
        size = Dimension(w, h)
        // Minimum height is the chosen height, but at most 420 px.
        minimumSize = Dimension(640, h.coerceAtMost(420))
        setLocationRelativeTo(owner)
        // Keep the dialog inside the usable screen area.
        val lx = location.x.coerceIn(scr.x, (scr.x + scr.width - width).coerceAtLeast(scr.x))
        val ly = location.y.coerceIn(scr.y, (scr.y + scr.height - height).coerceAtLeast(scr.y))
        setLocation(lx, ly)
    }

    /** A themed combo with a thin accent border and its own UI and row renderer. */
    private fun combo(items: List<String>): JComboBox<String> = JComboBox(items.toTypedArray()).apply {
        font = Theme.font(14f)
        background = Theme.card
        foreground = Theme.text
        isFocusable = true
        // A thin accent-coloured outline instead of the native bevel.
        border = BorderFactory.createLineBorder(Theme.cardSelected, 1)
        // Replaces the look and feel's combo UI with the plain Basic UI.
        ui = object : BasicComboBoxUI() {}
        renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
            ): Component {
                // DefaultListCellRenderer returns itself, so setting background and foreground on
                // this renderer styles the returned comp and replaces the default selection
                // colours.
                val comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                background = if (isSelected) Theme.cardSelected else Theme.card
                foreground = Theme.text
                return comp
            }
        }
        // Every combo asks for the same fixed preferred size, 340 by 36 px.
        preferredSize = Dimension(340, 36)
    }
}
