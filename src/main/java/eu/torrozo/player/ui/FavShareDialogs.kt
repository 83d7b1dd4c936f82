/*
 * Builds a read-only, word-wrapping, transparent and unfocusable text area that serves as a
 * multi-line label.
 */
package eu.torrozo.player.ui

import java.awt.Color
import javax.swing.JTextArea

internal fun textArea(text: String, size: Float = 14f, color: Color = Theme.text) =
  JTextArea(text).apply {
    isEditable = false
    isOpaque = false
    lineWrap = true
    wrapStyleWord = true
    font = Theme.font(size)
    foreground = color
    border = null
    isFocusable = false
  }
