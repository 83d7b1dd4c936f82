/*
 * Holds three required strings plus n, which defaults to null when omitted.
 */
package eu.torrozo.player.core

data class FavItem(val p: String, val pn: String, val c: String, val n: String? = null)
