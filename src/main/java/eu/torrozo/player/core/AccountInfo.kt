/*
 * Immutable account record; status, expiry and connection limit may be null.
 */
package eu.torrozo.player.core

data class AccountInfo(
    val username: String,
    val status: String?,
    val expiresAt: Long?,
    val maxConnections: String?,
    val trial: Boolean,
)
