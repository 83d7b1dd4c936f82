/*
 * An id and a name, compared and hashed by value.
 */
package eu.torrozo.player.core

data class VodCategory(val id: String, val name: String)
