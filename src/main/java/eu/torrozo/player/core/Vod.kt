/*
 * Shared category and timing constants, plus clean, which trims a map value and treats blank,
 * "null" or "0" as missing.
 */
package eu.torrozo.player.core

const val ALL_CATEGORY = "*"

const val CONTINUE_CATEGORY = "~continue"

const val ARCHIVE_LEAD_MS = 60_000L

fun Map<*, *>.clean(key: String): String? =
    str(key).trim().takeIf { it.isNotEmpty() && it != "null" && it != "0" }
