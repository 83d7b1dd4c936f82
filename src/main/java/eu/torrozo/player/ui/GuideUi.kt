/*
 * Guide time units in milliseconds; for example, SLOT is 30 × 60,000 = 1,800,000.
 */
package eu.torrozo.player.ui

internal const val MIN = 60_000L
internal const val SLOT = 30 * MIN
internal const val HOUR = 60 * MIN
internal const val DAY = 24 * HOUR
