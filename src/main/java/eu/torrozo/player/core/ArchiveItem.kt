/*
 * Immutable archive entry: start and stop, a title and optional description.
 */
package eu.torrozo.player.core

data class ArchiveItem(
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String?,
)
