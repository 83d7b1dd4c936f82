package eu.torrozo.player.ui

import eu.torrozo.player.core.CatalogItem
import eu.torrozo.player.core.VodCategory
import eu.torrozo.player.core.isAdultName

/** Latest-added items, leaving out adult categories. */
fun latestOf(all: List<CatalogItem>, categories: List<VodCategory>, count: Int = 15): List<CatalogItem> {
    // Adult categories are found by name, and their ids are used to filter items.
    val adult = categories.filter { isAdultName(it.name) }.map { it.id }.toSet()
    val pool = all.filter { it.category !in adult }
    val known = pool.all { it.added == 0L }   // no timestamps at all: fall back to list order
    // Without timestamps the newest items are taken to be at the end of the list. An empty pool
    // also takes this branch and yields an empty list.
    return if (known) pool.takeLast(count).reversed()
           else pool.sortedByDescending { it.added }.take(count)
}


private const val HEIGHT_SHARE = 0.75f
private const val COLS = 5
private const val MOVIE_W = 102
private const val MOVIE_H = 150
private const val LATEST_MOVIES = 15
