package eu.torrozo.player.core

/**
 * Μία TV-στόχος για cast, με αναγνωριστικό, όνομα και κατάσταση [online].
 */
data class CastTv(val id: String, val name: String, val online: Boolean)
