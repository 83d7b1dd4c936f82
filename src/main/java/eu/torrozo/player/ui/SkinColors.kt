package eu.torrozo.player.ui

import java.awt.Color

/** Farebná paleta skinu. */
class SkinColors(
    val bg1: Color, val bg2: Color, val card: Color, val cardFocus: Color,
    val primary: Color, val accent: Color, val accent2: Color,
)
