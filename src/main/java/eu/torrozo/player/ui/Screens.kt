/*
 * Builders for screen layouts: logo sets two bold labels side by side with no gaps, column stacks
 * items vertically and centers each one horizontally, and centered puts one component on a
 * gradient background.
 */
package eu.torrozo.player.ui

import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

// ─── Logo ──────────────────────────────────────────────────────

fun logo(size: Float): JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
    isOpaque = false
    add(Theme.label("ARXON", size, bold = true))
    add(Theme.label(" PLAYER", size, bold = true, color = Theme.cyan))
}

fun centered(content: JComponent): JComponent = GradientPanel().apply {
    layout = GridBagLayout()
    // Default GridBagConstraints give a single child its preferred size, centered in the panel,
    // not stretched.
    add(content, GridBagConstraints())
}

fun column(vararg items: JComponent): JPanel = JPanel().apply {
    isOpaque = false
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    items.forEach {
        it.alignmentX = java.awt.Component.CENTER_ALIGNMENT
        add(it)
    }
}
