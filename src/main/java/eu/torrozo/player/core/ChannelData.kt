package eu.torrozo.player.core

/** Разобранный плейлист: группы, каналы и URL EPG. */
data class ChannelData(val groups: List<String>, val channels: List<Channel>, val epgUrl: String?)
