package eu.torrozo.player.core

/** Metadata for movie details. */
data class MovieInfo(
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val year: String?,
    val duration: String?,
    val rating: String?,
    val backdrop: String?
)
