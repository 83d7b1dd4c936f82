package eu.torrozo.player.core

/**
 * A TV to cast to, with its id, name and [online] state.
 */
data class CastTv(val id: String, val name: String, val online: Boolean)
