package eu.torrozo.player.core

/** A parsed playlist: groups, channels and the EPG URL. */
data class ChannelData(val groups: List<String>, val channels: List<Channel>, val epgUrl: String?)
