/*
 * Describes one playback request for the play callback: what to display, the stream URL, a resume
 * key and start position, the tab to return to, and optional queued episodes, series, archive,
 * live and cast data.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.core.CatalogItem
import eu.torrozo.player.core.Episode

data class VodRequest(
    val title: String,
    val subtitle: String?,
    val url: String,
    val resumeKey: String?,
    val startMs: Long = 0L,
    val backTab: Tab,
    val nextEpisodes: List<Episode> = emptyList(),
    val series: CatalogItem? = null,
    val archive: ArchiveRef? = null,
    val live: Boolean = false,
    val cast: Boolean = false,
)
