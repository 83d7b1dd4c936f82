/*
 * Lists five playback states: idle, buffering, playing, error and offline.
 */
package eu.torrozo.player.player

enum class PlayState { IDLE, BUFFERING, PLAYING, ERROR, OFFLINE }
