package eu.torrozo.player.core

/**
 * Adult/XXX detector (titles, categories, genres).
 * A term only matches when it stands alone, bounded by the start/end of the
 * text or by a character that is neither a letter nor a digit (e.g. "|VOD XXX|",
 * "+18", "ADULT 2023").
 */
private val ADULT_RE = Regex(
    "(^|[^a-z0-9])(xxx|18\\s*\\+|\\+\\s*18|adults?|erotic|erotik|eroti[ck]a|porno?|sex|dospel|felnott|felnőtt|hustler|playboy|private\\s*tv|blue\\s*hustler|vivid|brazzers|redlight)([^a-z0-9]|$)",
    RegexOption.IGNORE_CASE
)

/**
 * Null or blank names never match; accented letters count as boundaries, being outside a-z.
 */
fun isAdultName(name: String?): Boolean = !name.isNullOrBlank() && ADULT_RE.containsMatchIn(name)
