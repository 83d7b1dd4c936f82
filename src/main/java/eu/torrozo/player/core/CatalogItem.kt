package eu.torrozo.player.core

/**
 * Καταχώριση καταλόγου.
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
    // Η βαθμολογία ως αριθμός (δέχεται και κόμμα)· -1 όταν λείπει ή δεν διαβάζεται.
    val ratingValue: Double get() = rating?.replace(',', '.')?.toDoubleOrNull() ?: -1.0
}
