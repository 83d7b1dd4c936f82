package eu.torrozo.player.ui

import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JPanel

/** Content area filled with a diagonal gradient from Theme.bg1 to Theme.bg2. */
class GradientPanel : JPanel() {
  override fun paintComponent(g: Graphics) {
    val g2 = g as Graphics2D
    // The gradient runs from the top-left to the bottom-right corner. It is rebuilt from the
    // current size on each paint, so it follows resizing.
    g2.paint = GradientPaint(0f, 0f, Theme.bg1, width.toFloat(), height.toFloat(), Theme.bg2)
    g2.fillRect(0, 0, width, height)
  }
}
