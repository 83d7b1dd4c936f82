package eu.torrozo.player

/**
 * Leading control character sets these apart from names without it.
 */
const val FAVORITES = "\u0001fav"
const val RECENT = "\u0001recent"
const val ALL = "\u0001all"
