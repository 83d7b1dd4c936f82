/*
 * Carries a list of FavItem entries with from, fromLabel and an inbox flag.
 */
package eu.torrozo.player.core

data class FavIncoming(val items: List<FavItem>, val from: String, val fromLabel: String, val inbox: Boolean)
