/*
 * Lists the skins, each with display names in Slovak, Hungarian and English and a SkinColors
 * palette. label picks the name that matches a Lang value.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.core.Lang

import java.awt.Color

/** 7 rôznych šablón vzhľadu. */
enum class SkinId(val sk: String, val hu: String, val en: String, val colors: SkinColors) {
    /**
     * Palette arguments follow SkinColors order: bg1, bg2, card, cardFocus, primary, accent,
     * accent2; here, for example, primary is the purple 0x765BB3 and accent2 is the gold 0xE2C35D.
     */
    MIDNIGHT("Polnočná", "Éjfél", "Midnight", SkinColors(
        Color(0x0D0F0F), Color(0x111818), Color(0x161A1A), Color(0x1E2424),
        Color(0x765BB3), Color(0x45AABA), Color(0xE2C35D),
    )),
    OCEAN("Oceán", "Óceán", "Ocean", SkinColors(
        Color(0x020F18), Color(0x041B28), Color(0x072331), Color(0x173845),
        Color(0x2F86AD), Color(0x4EA988), Color(0xDCB03E),
    )),
    CARBON("Karbón", "Karbon", "Carbon", SkinColors(
        Color(0x09090B), Color(0x0E1012), Color(0x15171B), Color(0x25272A),
        Color(0xC08E3A), Color(0xCAA850), Color(0x46A8D3),
    )),
    FOREST("Tmavozelená", "Sötétzöld", "Forest", SkinColors(
        Color(0x030B07), Color(0x08170E), Color(0x0C1F16), Color(0x1A3125),
        Color(0x2F7F4C), Color(0x5EB27D), Color(0xE2CC5C),
    )),
    PURPLE("Fialová", "Lila", "Purple", SkinColors(
        Color(0x0E0619), Color(0x1E0A32), Color(0x1C0D30), Color(0x2D1A47),
        Color(0x8858B5), Color(0xC7A0CE), Color(0xE2C35D),
    )),
    SLATE("Oceľová", "Acél", "Slate", SkinColors(
        Color(0x253040), Color(0x35425A), Color(0x36455F), Color(0x58667F),
        Color(0x3356A4), Color(0xAEC7D4), Color(0xE4D38F),
    )),
    CHOCOLATE("Čokoládová", "Csokoládé", "Chocolate", SkinColors(
        Color(0x0F0906), Color(0x1D120C), Color(0x23160F), Color(0x3A2920),
        Color(0x916A4B), Color(0xC9AE8E), Color(0xE5CE8F),
    )),
    /**
     * The semicolon closes the constant list so that the member function can follow.
     */
    ;

    /**
     * The when has no else branch, so adding a Lang constant stops this from compiling until a
     * name for it is added here and as a constructor field.
     */
    fun label(lang: Lang): String = when (lang) {
        Lang.SK -> sk
        Lang.HU -> hu
        Lang.EN -> en
    }
}
