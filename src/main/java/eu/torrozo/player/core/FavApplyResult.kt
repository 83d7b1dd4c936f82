/*
 * Two counts, applied and unmatched, with value equality from the data class.
 */
package eu.torrozo.player.core

data class FavApplyResult(val applied: Int, val unmatched: Int)
