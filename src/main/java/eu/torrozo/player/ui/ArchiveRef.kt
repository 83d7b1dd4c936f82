package eu.torrozo.player.ui

import eu.torrozo.player.core.ArchiveItem

/** An archived show of a stream, together with a playback offset into it. */
data class ArchiveRef(
    val streamId: String,
    val item: ArchiveItem,
    val offsetMs: Long,
)
