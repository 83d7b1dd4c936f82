/*
 * Draws a fixed-size QR code for the given text. ZXing encodes it once at construction, with no
 * margin, error correction M and UTF-8. Painting fills a white square and draws each dark module
 * as a black cell, centered. If encoding fails, matrix is null and nothing is painted.
 */
package eu.torrozo.player.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent

/** A QR code. Encoded once, drawn with Java2D. */
class QrCode(text: String, private val sizePx: Int) : JComponent() {
    /**
     * Requesting size 0×0 with margin 0 makes ZXing return one bit per module.
     */
    private val matrix: BitMatrix? = runCatching {
        QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            ),
        )
    }.getOrNull()

    init {
        preferredSize = Dimension(sizePx, sizePx)
        minimumSize = preferredSize
        maximumSize = preferredSize
        isOpaque = false
    }

    override fun paintComponent(g: Graphics) {
        val m = matrix ?: return
        // With sizePx 200 and 25 modules, quiet is 14, cell is (200 − 28) / 25 = 6 and off is (200
        // − 150) / 2 = 25.
        val quiet = sizePx / 14
        g.color = Color.WHITE
        g.fillRect(0, 0, sizePx, sizePx)
        val cells = m.width
        val cell = (sizePx - 2 * quiet) / cells
        val off = (sizePx - cell * cells) / 2
        g.color = Color.BLACK
        for (y in 0 until cells) {
            for (x in 0 until cells) {
                if (m.get(x, y)) g.fillRect(off + x * cell, off + y * cell, cell, cell)
            }
        }
    }
}
