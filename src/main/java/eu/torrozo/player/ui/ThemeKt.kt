@file:JvmName("ThemeKt")

package eu.torrozo.player.ui

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import javax.swing.AbstractButton

/**
 * Channels are interpolated linearly and alpha is dropped. At t=0.3, red 0 and 200 gives 60.
 */
fun mix(a: Color, b: Color, t: Double): Color {
    fun c(x: Int, y: Int) = (x + (y - x) * t).toInt().coerceIn(0, 255)
    return Color(c(a.red, b.red), c(a.green, b.green), c(a.blue, b.blue))
}
fun AbstractButton.onClick(block: () -> Unit) = addActionListener { block() }
fun Component.sized(w: Int, h: Int) = apply { preferredSize = Dimension(w, h) }
fun html(text: String, width: Int) = "<html><div style='width:${width}px'>$text</div></html>"
