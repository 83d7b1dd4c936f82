/*
 * The tabs of the navigation bar.
 */
package eu.torrozo.player.ui

enum class Tab { HOME, LIVE, MOVIES, SERIES }
