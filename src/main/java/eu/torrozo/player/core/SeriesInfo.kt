/*
 * Holds one series' optional detail strings, its season numbers, and episode lists keyed by an
 * Int.
 */
package eu.torrozo.player.core

data class SeriesInfo(
    val plot: String?,
    val cast: String?,
    val genre: String?,
    val year: String?,
    val rating: String?,
    val backdrop: String?,
    val seasons: List<Int>,
    val episodes: Map<Int, List<Episode>>,
)
