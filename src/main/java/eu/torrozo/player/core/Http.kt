/*
 * Wraps java.net connections for simple GET reads and form POSTs, with one timeout in seconds
 * applied to both connecting and reading. getText reads the whole body of getStream as UTF-8.
 * postForm encodes its map as a form body and disconnects in every case once the answer is read.
 */
package eu.torrozo.player.core

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/**
 * Plain HTTP over HttpURLConnection. getText and getStream throw on a network error or a non-2xx
 * status; postForm gives the status and body of every answer and throws only when the connection
 * fails. file: URLs are read as they are (the demo playlist is one).
 */
object Http {
    /**
     * Form encoding in UTF-8, so a space becomes '+'.
     */
    fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

    fun getText(url: String, timeoutSec: Long = 60): String =
        getStream(url, timeoutSec).use { String(it.readBytes(), Charsets.UTF_8) }

    fun getStream(url: String, timeoutSec: Long = 60): InputStream {
        val conn = URI(url).toURL().openConnection()
        // Seconds to milliseconds: 60 gives 60000.
        conn.connectTimeout = (timeoutSec * 1000).toInt()
        conn.readTimeout = (timeoutSec * 1000).toInt()
        // Non-HTTP connections, such as file: URLs, return their stream without any status check.
        if (conn !is HttpURLConnection) return conn.inputStream
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            throw IOException("HTTP $code: $url")
        }
        // The caller owns the returned stream and must close it, as getText does with use.
        return conn.inputStream
    }

    fun postForm(url: String, params: Map<String, String>, timeoutSec: Long = 30): Pair<Int, String> {
        // Example: a=1 and b="x y" give a=1&b=x+y.
        val body = params.entries.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }.toByteArray()
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = (timeoutSec * 1000).toInt()
        conn.readTimeout = (timeoutSec * 1000).toInt()
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        try {
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Error answers are read from errorStream. When that is null the text is empty, so the
            // status code still comes back.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            return code to text
        } finally {
            conn.disconnect()
        }
    }
}
