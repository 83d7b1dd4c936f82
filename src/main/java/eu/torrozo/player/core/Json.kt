/*
 * Parses JSON text into plain Kotlin values and writes such values back. It also adds Map
 * accessors that read loosely typed fields. parse runs one Reader whose cursor i walks the text
 * once, with each reading method leaving i just past what it read; obj and arr then check the
 * top-level type. write walks maps, iterables and scalars recursively into one StringBuilder, and
 * quote serves both keys and strings. numText is shared by write and the str accessor, so whole
 * Doubles print without a fraction in both.
 */
package eu.torrozo.player.core

/**
 * Minimal JSON reader and writer. Objects read as LinkedHashMap (key order kept), arrays as lists,
 * whole numbers as Long and other numbers as Double. Malformed text throws IllegalArgumentException.
 */
object Json {
    /**
     * Valid JSON that is an array or a scalar still fails here, with a message naming the expected
     * type.
     */
    fun obj(text: String): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return parse(text) as? Map<String, Any?> ?: throw IllegalArgumentException("JSON object expected")
    }

    fun arr(text: String): List<Any?> =
        parse(text) as? List<Any?> ?: throw IllegalArgumentException("JSON array expected")

    fun parse(text: String): Any? {
        val r = Reader(text)
        val v = r.value()
        r.skipWs()
        // Only whitespace may follow the value: "{} x" fails with trailing text.
        if (r.i != text.length) r.fail("trailing text")
        return v
    }

    /** Compact output; maps keep their iteration order, so equal input gives equal text. */
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    /**
     * Non-finite Doubles become null, since JSON has no NaN or infinity. Map keys are written with
     * toString, and any type not listed becomes a quoted toString.
     */
    private fun write(v: Any?, sb: StringBuilder) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(v, sb)
            is Boolean -> sb.append(v)
            is Double -> sb.append(if (v.isFinite()) numText(v) else "null")
            is Number -> sb.append(v.toString())
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { n, (k, x) ->
                    if (n > 0) sb.append(',')
                    quote(k.toString(), sb); sb.append(':'); write(x, sb)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                // Commas go only between elements, so an empty iterable writes [].
                v.forEachIndexed { n, x -> if (n > 0) sb.append(','); write(x, sb) }
                sb.append(']')
            }
            else -> quote(v.toString(), sb)
        }
    }

    private fun quote(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        /**
         * The Nothing type lets callers use fail in expression position, as in str's ?: fail.
         */
        fun fail(msg: String): Nothing = throw IllegalArgumentException("JSON: $msg at $i")

        fun skipWs() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            skipWs()
            // Checked before indexing, so empty or all-blank text fails with a message instead of
            // an index error.
            if (i >= s.length) fail("unexpected end")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) num() else fail("unexpected '$c'")
            }
        }

        private fun word(w: String, v: Any?): Any? {
            // The whole literal must match, so "nul" or "tru" fails rather than being read
            // partially.
            if (!s.startsWith(w, i)) fail("bad literal")
            i += w.length
            return v
        }

        private fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            // Skips the opening brace; value() left i on it.
            i++
            skipWs()
            // An empty object returns here, because the loop below requires a key first.
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                skipWs()
                if (i >= s.length || s[i] != '"') fail("key expected")
                // A repeated key overwrites the earlier value but keeps its first position in the
                // LinkedHashMap.
                val k = str()
                skipWs()
                if (i >= s.length || s[i] != ':') fail("':' expected")
                i++
                m[k] = value()
                skipWs()
                // getOrNull gives null at the end of the text, so a missing closer fails. i++
                // moves past the separator in every case.
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    '}' -> return m
                    else -> fail("',' or '}' expected")
                }
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            skipWs()
            // An empty array returns here; otherwise the loop reads at least one value.
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l += value()
                skipWs()
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    ']' -> return l
                    else -> fail("',' or ']' expected")
                }
            }
        }

        private fun str(): String {
            val sb = StringBuilder()
            // Skips the opening quote. The loop ends at the first unescaped quote.
            i++
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (i >= s.length) fail("bad escape")
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                // Needs four more characters. The hex is read as one UTF-16 unit,
                                // so a surrogate pair arrives as two escapes and joins in the
                                // builder.
                                if (i + 4 > s.length) fail("bad escape")
                                sb.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail("bad escape"))
                                i += 4
                            }
                            else -> fail("bad escape")
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun num(): Any {
            val start = i
            if (s[i] == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            val t = s.substring(start, i)
            // The scan takes any run of digits and .eE+-, and Long is tried first. Examples: 12
            // gives 12L and 1.5e3 gives 1500.0, and a whole number too large for Long falls to
            // Double.
            return t.toLongOrNull() ?: t.toDoubleOrNull() ?: fail("bad number")
        }
    }
}

/**
 * Example: 3.0 gives 3 and 2.5 gives 2.5. From 1e15 up the Double form is kept, so 1e15 gives
 * 1.0E15.
 */
private fun numText(d: Double): String =
    if (d == Math.rint(d) && Math.abs(d) < 1e15) d.toLong().toString() else d.toString()

/** Text of a value: whole numbers as plain digits (never "1.0"); objects and arrays give def. */
fun Map<*, *>.str(key: String, def: String = ""): String = when (val v = this[key]) {
    // Nested objects and arrays count as absent. Example: 3.0 gives "3", and true gives "true".
    null, is Map<*, *>, is List<*> -> def
    is Double -> numText(v)
    else -> v.toString()
}

/** A number, or numeric text ("12", " 12 ", "12.0"). */
fun Map<*, *>.int(key: String, def: Int = 0): Int = when (val v = this[key]) {
    is Number -> v.toInt()
    is String -> v.trim().let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: def
    else -> def
}

/** true, a non-zero number, "1" or "true"; def when absent. */
fun Map<*, *>.bool(key: String, def: Boolean = false): Boolean = when (val v = this[key]) {
    // An absent key gives def. A string other than "1" or "true", such as "yes", gives false, not
    // def.
    null -> def
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    is String -> v.trim().let { it == "1" || it.equals("true", ignoreCase = true) }
    else -> def
}

/**
 * Unchecked cast: only the Map type is checked, so wrong key or value types show up only when
 * used.
 */
@Suppress("UNCHECKED_CAST")
fun Map<*, *>.objOrNull(key: String): Map<String, Any?>? = this[key] as? Map<String, Any?>

/**
 * A missing key or a value of another type gives an empty list.
 */
fun Map<*, *>.listOrEmpty(key: String): List<Any?> = this[key] as? List<Any?> ?: emptyList()
