/*
 * Describes a channel; adult is fixed once at construction by checking group, then name, with
 * isAdultName.
 */
package eu.torrozo.player.core

data class Channel(
    val number: Int,
    val name: String,
    val group: String,
    val streamUrl: String,
    val epgId: String?,
    val streamId: String? = null,
    val archiveDays: Int = 0,
) {
    val adult: Boolean = isAdultName(group) || isAdultName(name)
    // The channel's key: its name.
    val key: String get() = name
}
