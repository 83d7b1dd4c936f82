/*
 * Describes an offered update; minVersionCode defaults to 0 and sha256 may be omitted.
 */
package eu.torrozo.player.core

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val minVersionCode: Int = 0,
    val sha256: String = "",
)
