/*
 * Poster and poster-cell sizes for the grid, and a helper that draws word-wrapped text limited to
 * a number of lines.
 */
package eu.torrozo.player.ui

import java.awt.Graphics2D

/** Poszter és poszter-cella méretei. */
const val POSTER_W = 160
const val POSTER_H = 236
const val POSTER_CELL_W = POSTER_W + 20
const val POSTER_CELL_H = POSTER_H + 70

/** Szóhatáron tördelt, legfeljebb [maxLines] soros szöveg rajzolása; az utolsó sor kipontozva. */
fun drawWrapped(g: Graphics2D, text: String, x: Int, y: Int, width: Int, maxLines: Int) {
    val fm = g.fontMetrics
    val words = text.split(' ')
    var line = ""
    var lines = 0
    var yy = y
    var idx = 0
    // Stops when the words run out or the line limit is reached.
    while (idx < words.size && lines < maxLines) {
        val word = words[idx]
        val test = if (line.isEmpty()) word else "$line $word"
        // A word moves to a new line only when the current line is not empty, so a single word
        // wider than width still takes a line on its own.
        if (fm.stringWidth(test) > width && line.isNotEmpty()) {
            lines++
            val last = lines == maxLines
            // On the last allowed line, all remaining words are appended and ellipsized together.
            // For example, with maxLines 2, the overflow on line two shows as a trailing ellipsis.
            g.drawString(if (last) Theme.ellipsize(g, "$line " + words.drop(idx).joinToString(" "), width) else line, x, yy)
            yy += fm.height
            line = ""
            if (last) break
        } else {
            line = test
            idx++
        }
    }
    // Draws the leftover partial line. It is skipped after the break, because lines then equals
    // maxLines.
    if (line.isNotEmpty() && lines < maxLines) g.drawString(Theme.ellipsize(g, line, width), x, yy)
}
