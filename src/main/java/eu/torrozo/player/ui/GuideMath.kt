package eu.torrozo.player.ui

import eu.torrozo.player.core.Channel
import eu.torrozo.player.core.Programme
import kotlin.math.max
import kotlin.math.min

/** Pure TV-guide time/programme logic: slot flooring, merge, cell lookup, cell classification. */
object GuideMath {
  /**
   * floorDiv rounds down for negative times too, e.g. 2_820_000 (0:47) → 1_800_000 (0:30).
   */
  fun floorSlot(ms: Long): Long = Math.floorDiv(ms, SLOT) * SLOT

  /**
   * Returns a start-sorted, non-overlapping list, which cellAt relies on. EPG rules from its first
   * programme onward.
   */
  fun merge(epg: List<Programme>, archive: List<Programme>): List<Programme> {
    // With an empty epg, the whole archive is kept.
    val firstEpg = epg.minOfOrNull { it.start } ?: Long.MAX_VALUE
    // Archive slice before firstEpg, clipped at firstEpg so nothing overlaps.
    val past = archive.filter { it.start < firstEpg }
      .map { it.copy(stop = min(it.stop, firstEpg)) }
    // Chain: clamp each start to the end of what's already placed, dropping fully
    // covered/degenerate programmes.
    val out = ArrayList<Programme>()
    var lastStop = Long.MIN_VALUE
    for (p in (past + epg).sortedBy { it.start }) {
      // E.g. if the previous programme ends at 10:00, then 9:50–10:30 becomes 10:00–10:30, and
      // 9:50–9:55 is dropped.
      val start = max(p.start, lastStop)
      if (p.stop > start) {
        out += if (start == p.start) p else p.copy(start = start)
        lastStop = p.stop
      }
    }
    return out
  }

  fun cellAt(list: List<Programme>, ms: Long): GuideCell {
    // Binary search over the start-sorted, non-overlapping list.
    var lo = 0; var hi = list.lastIndex
    var prevStop = Long.MIN_VALUE
    var nextStart = Long.MAX_VALUE
    while (lo <= hi) {
      val mid = (lo + hi) ushr 1
      val p = list[mid]
      when {
        ms < p.start -> { nextStart = p.start; hi = mid - 1 }
        ms < p.stop -> return GuideCell(p.start, p.stop, p)
        else -> { prevStop = p.stop; lo = mid + 1 }
      }
    }
    // Gap: synthetic slot bounded by neighbours.
    val s = max(floorSlot(ms), prevStop)
    var e = min(floorSlot(ms) + SLOT, nextStart)
    // Keeps the cell at least one minute long.
    if (e <= s) e = s + MIN
    return GuideCell(s, e, null)
  }

  fun kind(c: Channel, cell: GuideCell, archiveOk: Boolean, now: Long = System.currentTimeMillis()): GuideKind =
    when {
      // A programme ending exactly at now counts as past, not live.
      cell.start <= now && cell.stop > now -> GuideKind.LIVE
      // Needs a programme that started within archiveDays. E.g. with 3 days, start ≥ now −
      // 259_200_000.
      cell.stop <= now ->
        if (cell.prog != null && archiveOk && c.archiveDays > 0 &&
          cell.start >= now - c.archiveDays * DAY) GuideKind.ARCHIVE else GuideKind.PAST
      else -> GuideKind.FUTURE
    }
}
