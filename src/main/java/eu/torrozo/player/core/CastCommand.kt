/*
 * CastApi.poll turns the cmd names play, stop and paired into these types and any other name into
 * null.
 */
package eu.torrozo.player.core

/** Commands that arrive through cast_poll. */
sealed interface CastCommand {
    data class Play(val media: CastMedia, val from: String) : CastCommand

    data object Stop : CastCommand

    /**
     * phone comes from the command's name field.
     */
    data class Paired(val phone: String) : CastCommand
}
