package eu.torrozo.player.core

/** Snapshot of the license state. */
data class LicenseInfo(
    val lifetime: Boolean,
    val until: String?,
    val daysLeft: Int?,
    val valid: Boolean
)
