/*
 * Carries a CastError; the exception message is that error's enum name.
 */
package eu.torrozo.player.core

class CastException(val error: CastError) : Exception(error.name)
