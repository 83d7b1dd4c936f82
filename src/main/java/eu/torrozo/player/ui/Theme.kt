/*
 * Derives the player's colour palette from the skin name saved in Store, loads fonts, and offers
 * Swing helpers that paint with them. The skin, the palette and the base fonts are resolved once,
 * when Theme is first used, so changing the stored skin later does not affect this object.
 * install() pushes the palette into the UIManager defaults. aa(), ellipsize(), label() and
 * styleScroll() are used while building or painting components such as TileRenderer. The top-level
 * helpers blend colours, attach click handlers, set preferred sizes and wrap text in width-limited
 * HTML.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.core.Store
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.UIManager

/**
 * Blends each channel in a straight line: t = 0 gives a and t = 1 gives b. For example, red 0 and
 * 200 at t = 0.3 gives 60. Results are truncated toward zero and clamped to 0..255 when t falls
 * outside 0..1. Alpha is dropped, so the result is always opaque.
 */
fun mix(a: Color, b: Color, t: Double): Color {
    fun c(x: Int, y: Int) = (x + (y - x) * t).toInt().coerceIn(0, 255)
    return Color(c(a.red, b.red), c(a.green, b.green), c(a.blue, b.blue))
}
fun AbstractButton.onClick(block: () -> Unit) = addActionListener { block() }
fun Component.sized(w: Int, h: Int) = apply { preferredSize = Dimension(w, h) }
fun html(text: String, width: Int) = "<html><div style='width:${width}px'>$text</div></html>"

/**
 * Shared colours, fonts and Swing defaults for the player UI.
 * Text uses the bundled fonts, falling back to the system UI font.
 */
object Theme {
    // Falls back to MIDNIGHT when the stored skin name is missing or unknown.
    val skin: SkinId = runCatching { SkinId.valueOf(Store.get("skin", "")) }
        .getOrDefault(SkinId.MIDNIGHT)
    /**
     * The bg1, bg2, violet, cyan and gold getters read from this each time. The panel and card
     * shades below are computed and stored once.
     */
    private val colors: SkinColors = skin.colors

    val bg1: Color get() = colors.bg1
    val bg2: Color get() = colors.bg2
    /**
     * Panel sits between the background and the card shade: 45% of the way from bg1 toward card,
     * which is itself 30% of the way from card to cardFocus.
     */
    val panel = mix(colors.bg1, mix(colors.card, colors.cardFocus, 0.3), 0.45)
    val card = mix(colors.card, colors.cardFocus, 0.3)
    val cardHover = mix(colors.card, colors.cardFocus, 0.65)
    val cardSelected = mix(colors.cardFocus, Color.WHITE, 0.05)
    val violet: Color get() = colors.primary
    val cyan: Color get() = colors.accent         // selection accent
    val gold: Color get() = colors.accent2
    val text = Color(0xF2F4FA)
    // Midnight uses a darker muted grey than the other skins.
    val muted = if (skin == SkinId.MIDNIGHT) Color(0x5A6464) else Color(0x9AA3B8)
    val danger = Color(0xE06A6A)

    /**
     * Uses the first preferred family installed on the machine, or else the logical SansSerif
     * family. It is only used when a bundled font is missing.
     */
    private val family: String = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toSet()
        .let { names ->
            listOf("Segoe UI", "Segoe UI Variable", "Inter", "Arial").firstOrNull { it in names } ?: "SansSerif"
        }

    /**
     * A missing resource makes getResourceAsStream return null, so createFont is skipped. A stream
     * that is not a valid TrueType font makes createFont throw, and runCatching turns that into
     * null too. In both cases use closes the stream.
     */
    private fun bundled(name: String): Font? = runCatching {
        Theme::class.java.getResourceAsStream("/fonts/$name")
            ?.use { Font.createFont(Font.TRUETYPE_FONT, it) }
    }.getOrNull()

    // Bundled fonts: Space Grotesk for text, DM Mono for mono(),
    // Space Mono for digits(); null when missing or unreadable.
    private val grotesk = bundled("space_grotesk_regular.ttf")
    private val groteskBold = bundled("space_grotesk_bold.ttf")
    private val dmMono = bundled("dm_mono_medium.ttf")
    private val spaceMono = bundled("space_mono_regular.ttf")

    fun font(size: Float, bold: Boolean = false): Font {
        val base = if (bold) groteskBold else grotesk
        // Fonts from createFont come at size 1, so deriveFont sets the real size. Bold uses the
        // separate bold file rather than a synthetic style. The system fallback is also built at
        // size 1 and derived the same way.
        return base?.deriveFont(size) ?: Font(family, if (bold) Font.BOLD else Font.PLAIN, 1)
            .deriveFont(size)
    }

    /**
     * Both fall back to font(): mono uses regular text and digits uses the bold text face.
     */
    fun mono(size: Float): Font = dmMono?.deriveFont(size) ?: font(size)
    fun digits(size: Float): Font = spaceMono?.deriveFont(size) ?: font(size, bold = true)

    /**
     * Swing components read UIManager defaults when their UI delegate is installed. So this must
     * run before components are created; components that already exist keep their old colours.
     */
    fun install() {
        UIManager.put("Panel.background", bg1)
        UIManager.put("OptionPane.background", panel)
        UIManager.put("OptionPane.messageForeground", text)
        UIManager.put("Label.foreground", text)
        UIManager.put("ToolTip.background", card)
        UIManager.put("ToolTip.foreground", text)
        UIManager.put("ToolTip.border", BorderFactory.createLineBorder(violet))
        UIManager.put("PopupMenu.background", card)
        UIManager.put("PopupMenu.border", BorderFactory.createLineBorder(cardSelected))
        UIManager.put("MenuItem.background", card)
        UIManager.put("MenuItem.foreground", text)
        UIManager.put("MenuItem.selectionBackground", violet)
        UIManager.put("MenuItem.selectionForeground", text)
        UIManager.put("ComboBox.background", card)
        UIManager.put("ComboBox.foreground", text)
        UIManager.put("ComboBox.selectionBackground", violet)
        UIManager.put("ComboBox.selectionForeground", text)
        UIManager.put("CheckBox.background", panel)
        UIManager.put("CheckBox.foreground", text)
        UIManager.put("Slider.background", panel)
    }

    /**
     * Sets the hints on the Graphics it is given and returns it cast. Callers pass g.create() so
     * the hints, colour and font changes stay off the shared context, and they must dispose the
     * copy. An argument that is not a Graphics2D throws ClassCastException.
     */
    fun aa(g: Graphics): Graphics2D = (g as Graphics2D).also {
        it.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        it.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB)
        it.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    }

    /** Truncate s so it fits width in the current font (ellipsis "…"). */
    fun ellipsize(g: Graphics, s: String, width: Int): String {
        val fm = g.fontMetrics
        if (fm.stringWidth(s) <= width) return s
        var end = s.length
        // Drops one char per step from the end and measures the prefix plus the ellipsis in g's
        // current font each time, so the caller must set the font first. If even the ellipsis
        // alone does not fit, end reaches 0 and only the ellipsis is returned, even though it is
        // wider than width.
        while (end > 0 && fm.stringWidth(s.substring(0, end) + "…") > width) end--
        return s.substring(0, end) + "…"
    }

    /**
     * The text parameter shadows Theme.text, and inside apply the name font means the label's own
     * property, hence the qualified Theme references.
     */
    fun label(text: String, size: Float, bold: Boolean = false, color: Color = Theme.text) =
        javax.swing.JLabel(text).apply {
            font = Theme.font(size, bold)
            foreground = color
        }
    /** Styled, edge-to-edge scroll pane (no default bevel/scrollbar chrome). */
    fun styleScroll(sp: javax.swing.JScrollPane) {
        sp.border = BorderFactory.createEmptyBorder()
        sp.viewport.background = panel
        sp.background = panel
        // Scrolls 24 pixels per unit step. The width of 10 leaves a 6-pixel thumb after the
        // 2-pixel inset painted below.
        sp.verticalScrollBar.unitIncrement = 24
        sp.verticalScrollBar.preferredSize = Dimension(10, 0)
        sp.verticalScrollBar.ui = object : javax.swing.plaf.basic.BasicScrollBarUI() {
            override fun configureScrollBarColors() {
                thumbColor = cardSelected
                trackColor = panel
            }
            // Zero-sized buttons remove the arrows, so the track spans the whole bar.
            override fun createDecreaseButton(orientation: Int) = zero()
            override fun createIncreaseButton(orientation: Int) = zero()
            private fun zero() = javax.swing.JButton().apply {
                preferredSize = Dimension(0, 0)
            }
            override fun paintThumb(g: Graphics, c: javax.swing.JComponent, r: java.awt.Rectangle) {
                val g2 = aa(g.create())
                // isDragging is the base UI's flag for a thumb drag; while it is set the thumb
                // switches to the primary colour.
                g2.color = if (isDragging) violet else cardSelected
                g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 8, 8)
                g2.dispose()
            }
            // Paints a plain rectangle directly, with no copy or hints, since a flat fill needs no
            // antialiasing.
            override fun paintTrack(g: Graphics, c: javax.swing.JComponent, r: java.awt.Rectangle) {
                g.color = panel
                g.fillRect(r.x, r.y, r.width, r.height)
            }
        }
    }
}
