package eu.torrozo.player.core

/** Menu language. The ordinal is the settings combo index; name is what "lang" stores. */
enum class Lang(val label: String) { SK("Slovenčina"), HU("Magyar"), EN("English") }
