/*
 * Screens the window can show, one card each.
 */
package eu.torrozo.player

enum class Screen { SPLASH, PAIRING, MAIN, EXPIRED }
