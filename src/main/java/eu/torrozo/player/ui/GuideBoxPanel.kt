package eu.torrozo.player.ui

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JPanel

/** Panel whose preferred height is half of the main panel's center area, at least 300 px. */
class GuideBoxPanel(
    private val mainPanel: MainPanel,
    layout: BorderLayout,
) : JPanel(layout) {
    override fun getPreferredSize(): Dimension {
        val h = mainPanel.center.height
        // Before layout the centre height is 0, so the 300 px minimum applies. Width 0 leaves the
        // width to the layout.
        return Dimension(0, (h * 0.50).toInt().coerceAtLeast(300))
    }
}
