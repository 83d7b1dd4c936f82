/*
 * Immutable episode record where plot, duration and image may be null and the other fields are
 * required.
 */
package eu.torrozo.player.core

data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val ext: String,
    val plot: String?,
    val duration: String?,
    val image: String?
)
