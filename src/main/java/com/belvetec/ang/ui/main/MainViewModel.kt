/*
 * Keeps the server groups and their servers in memory and mirrors them to SharedPreferences as one
 * JSON string, rewritten after every change. Each group's server list is its own StateFlow in
 * serverStates, while groups and selectedGuid hold the list and the choice. Pasted text becomes
 * either a subscription group, fetched over HTTP on the IO dispatcher, or servers appended to the
 * default group. Failures come back as message strings, which import, updateGroup and
 * testCurrentServer put into message.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.ServerGroupState
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.dto.UsageInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libcore.ProxyCore
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

const val DEFAULT_GROUP = "__default_subscription__"

/** Server groups, their servers and the selected server, kept in SharedPreferences. */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("firevpn", Context.MODE_PRIVATE)
    private val serverStates = HashMap<String, MutableStateFlow<ServerGroupState>>()
    val groups = MutableStateFlow(emptyList<GroupMapItem>())
    val selectedGuid = MutableStateFlow(prefs.getString("selected", null))

    /** The status line's message; when empty it tells whether the VPN runs. */
    val message = MutableStateFlow("")

    init {
        // Servers are stored only as guid and link and are parsed again here. A link that no
        // longer parses is dropped, and the kept guid lets the saved selection match again.
        val saved = JSONArray(prefs.getString("groups", "[]"))
        groups.value = List(saved.length()) { i ->
            val o = saved.getJSONObject(i)
            val servers = o.getJSONArray("servers")
            state(o.getString("id")).value = ServerGroupState(List(servers.length()) { servers.getJSONObject(it) }.mapNotNull { s ->
                parseLink(s.getString("link"))?.let { ServersCache(s.getString("guid"), it) }
            })
            val usage = o.optJSONObject("usage")?.run {
                UsageInfo(optString("title"), getLong("upload"), getLong("download"), getLong("total"), getLong("expire"))
            }
            GroupMapItem(o.getString("id"), o.getString("remarks"), o.getString("url"), usage)
        }.ifEmpty { listOf(GroupMapItem(DEFAULT_GROUP, "")) }
    }

    /**
     * getOrPut makes an empty flow for an id seen for the first time, so callers can read and
     * write any group's servers without checking.
     */
    private fun state(groupId: String) = serverStates.getOrPut(groupId) { MutableStateFlow(ServerGroupState()) }

    fun serverGroupState(groupId: String): StateFlow<ServerGroupState> = state(groupId)

    private fun text(id: Int, vararg args: Any) = getApplication<Application>().getString(id, *args)

    private fun save() {
        val array = JSONArray()
        for (group in groups.value) {
            val servers = JSONArray()
            state(group.id).value.servers.forEach { servers.put(JSONObject().put("guid", it.guid).put("link", it.profile.link)) }
            val usage = group.usageInfo?.run {
                JSONObject().put("title", title).put("upload", upload).put("download", download).put("total", total).put("expire", expire)
            }
            array.put(JSONObject().put("id", group.id).put("remarks", group.remarks).put("url", group.url).put("servers", servers).put("usage", usage))
        }
        prefs.edit().putString("groups", array.toString()).putString("selected", selectedGuid.value).apply()
    }

    fun selectServer(guid: String) {
        selectedGuid.value = guid
        save()
    }

    /** The selected server, else the first of the group the home screen shows. */
    fun currentServer(): ServersCache? {
        // Refreshing a subscription gives its servers new guids, so a selection from that group
        // stops matching and the fallback takes over.
        return groups.value.flatMap { state(it.id).value.servers }.firstOrNull { it.guid == selectedGuid.value }
            ?: state(shownGroup(groups.value).id).value.servers.firstOrNull()
    }

    /**
     * Imports an http(s) subscription URL as a group and refreshes it, or share links (one a line)
     * into the default group. Returns why it failed, or null.
     */
    suspend fun importLinks(text: String?): String? {
        val link = text.orEmpty().trim()
        if (link.startsWith("http://") || link.startsWith("https://")) {
            // Pasting a URL that already has a group reuses that group instead of adding a
            // duplicate; a new group is named after the URL's host.
            val group = groups.value.find { it.url == link }
                ?: GroupMapItem(UUID.randomUUID().toString(), Uri.parse(link).host.orEmpty(), link).also { groups.value += it }
            // The group is saved before the download, so it stays even if the first fetch fails.
            save()
            return updateSubscription(group.id)
        }
        val servers = parseLinks(link)
        if (servers.isEmpty()) return text(R.string.status_no_link)
        // Servers are appended, not merged: pasting the same link twice adds it twice, each time
        // with a new guid.
        state(DEFAULT_GROUP).value = ServerGroupState(state(DEFAULT_GROUP).value.servers + servers)
        save()
        return null
    }

    fun import(text: String?) {
        viewModelScope.launch { message.value = importLinks(text).orEmpty() }
    }

    fun updateGroup(id: String) {
        viewModelScope.launch { message.value = updateSubscription(id).orEmpty() }
    }

    /** Downloads the group's URL: its links replace the group's servers, its headers the usage. */
    private suspend fun updateSubscription(id: String): String? {
        val group = groups.value.first { it.id == id }
        // Any exception, whether from the connection, a non-200 status or parsing, becomes the
        // failure message and leaves the servers and usage unchanged.
        val (servers, usage) = runCatching { withContext(Dispatchers.IO) { download(group.url) } }
            .getOrElse { return text(R.string.status_update_failed) }
        state(id).value = ServerGroupState(servers)
        groups.value = groups.value.map { if (it.id == id) it.copy(usageInfo = usage) else it }
        save()
        return null
    }

    private fun download(url: String): Pair<List<ServersCache>, UsageInfo?> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            val body = connection.inputStream.bufferedReader().readText()
            // A body containing :// is taken as plain links; otherwise it is decoded as base64
            // first, and the MIME decoder tolerates line breaks.
            val servers = parseLinks(if ("://" in body) body else decode(body))
            val title = connection.getHeaderField("profile-title")?.let {
                if (it.startsWith("base64:")) decode(it.removePrefix("base64:")) else it
            }
            // For example, upload=1048576; download=2097152 gives a map with both keys; a value
            // that is not a number counts as 0.
            val info = connection.getHeaderField("subscription-userinfo")?.split(';')?.associate {
                it.substringBefore('=').trim() to (it.substringAfter('=').trim().toLongOrNull() ?: 0L)
            }
            // Usage is null only when both headers are missing; any key absent from the userinfo
            // header reads as 0.
            if (info == null && title == null) return servers to null
            fun value(key: String) = info?.get(key) ?: 0L
            return servers to UsageInfo(title, value("upload"), value("download"), value("total"), value("expire"))
        } finally {
            connection.disconnect()
        }
    }

    fun testCurrentServer() {
        val profile = currentServer()?.profile ?: return
        viewModelScope.launch {
            // measureDelay blocks on a socket connect, hence the IO dispatcher; its milliseconds
            // fill the delay text, and any exception gives the failure text.
            message.value = runCatching { withContext(Dispatchers.IO) { ProxyCore.measureDelay(profile.server, profile.serverPort) } }
                .fold({ text(R.string.status_delay, it) }, { text(R.string.status_test_failed) })
        }
    }
}

private fun decode(base64: String) = String(Base64.getMimeDecoder().decode(base64.trim()))

private fun parseLinks(text: String) =
    text.lines().mapNotNull { parseLink(it) }.map { ServersCache(UUID.randomUUID().toString(), it) }

/** `vmess://` and base64 JSON (ps, add, port), or `scheme://…@host:port#name`; null when it is neither. */
internal fun parseLink(line: String): ProfileItem? = runCatching {
    val link = line.trim()
    if (link.startsWith("vmess://")) {
        val json = JSONObject(decode(link.removePrefix("vmess://")))
        // The port is read as a string and converted, so a JSON "443" works; a missing add or port
        // throws, which yields null.
        ProfileItem(json.optString("ps"), json.getString("add"), json.getString("port").toInt(), link)
    } else {
        val uri = URI(link)
        require(uri.port > 0)
        ProfileItem(URLDecoder.decode(uri.rawFragment.orEmpty(), "UTF-8"), uri.host!!, uri.port, link)
    }
}.getOrNull()
