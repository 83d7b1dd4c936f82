/*
 * One guide cell's time span in milliseconds; prog is null for an empty gap.
 */
package eu.torrozo.player.ui

import eu.torrozo.player.core.Programme

data class GuideCell(val start: Long, val stop: Long, val prog: Programme?)
