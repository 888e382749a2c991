package com.belvetec.ang.dto

/** Usage of a subscription: bytes, and expire in epoch seconds (0 = no expiry). */
data class UsageInfo(val title: String?, val upload: Long, val download: Long, val total: Long, val expire: Long)

/** A server group; url is empty for the default group, which holds servers imported by link. */
data class GroupMapItem(val id: String, val remarks: String, val url: String = "", val usageInfo: UsageInfo? = null)

/** A server as its share link tells it. */
data class ProfileItem(val remarks: String, val server: String, val serverPort: Int, val link: String)

data class ServersCache(val guid: String, val profile: ProfileItem)

data class ServerGroupState(val servers: List<ServersCache> = emptyList())
