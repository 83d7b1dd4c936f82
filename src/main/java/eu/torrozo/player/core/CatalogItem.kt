package eu.torrozo.player.core

/**
 * A catalogue entry.
 */
data class CatalogItem(
    val id: String,
    val name: String,
    val poster: String?,
    val rating: String?,
    val ext: String = "",
    val plot: String? = null,
    val genre: String? = null,
    val year: String? = null,
    val added: Long = 0L,
    val category: String? = null,
) {
    // The rating as a number (a decimal comma is accepted too); -1 when missing or unreadable.
    val ratingValue: Double get() = rating?.replace(',', '.')?.toDoubleOrNull() ?: -1.0
}
