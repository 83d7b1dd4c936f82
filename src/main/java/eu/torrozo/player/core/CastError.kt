/*
 * Failure kinds CastApi raises; unknown portal reasons become OTHER.
 */
package eu.torrozo.player.core

enum class CastError {
    NETWORK, OFFLINE, CODE, UNPAIRED, MEDIA, LIMIT, NOT_REGISTERED, OTHER,
}
