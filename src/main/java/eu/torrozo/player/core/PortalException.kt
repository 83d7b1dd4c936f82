/*
 * Error for portal failures, with a message for display and an optional reason code.
 */
package eu.torrozo.player.core

class PortalException(message: String, val reason: String? = null) : Exception(message)
