/*
 * One programme entry with start and stop times, a title and an optional description.
 */
package eu.torrozo.player.core

data class Programme(
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String? = null,
)
