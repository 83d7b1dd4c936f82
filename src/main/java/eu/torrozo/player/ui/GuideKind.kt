/*
 * How a guide cell relates to now: airing, replayable from archive, past, or upcoming.
 */
package eu.torrozo.player.ui

enum class GuideKind { LIVE, ARCHIVE, PAST, FUTURE }
