package com.alrevex.enter.util

import android.content.Context
import com.alrevex.enter.dto.ServerConfig
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.util.UUID

object AngConfigManager {

    /**
     * Stores each vless:// or vmess:// line of the text as a server of the subscription, skipping
     * lines it can't read, and returns how many it stored. Without append the subscription's
     * servers are replaced. A server's guid comes from its subscription and link, so importing the
     * same link again overwrites it instead of adding a copy.
     */
    fun importBatchConfig(servers: String?, subid: String, append: Boolean): Int {
        val configs = servers.orEmpty().lines().map { it.trim() }.mapNotNull { line ->
            parseConfig(line, subid)?.let { UUID.nameUUIDFromBytes("$subid$line".toByteArray()).toString() to it }
        }
        if (configs.isNotEmpty() && !append) {
            MmkvManager.removeServerViaSubid(subid)
        }
        configs.forEach { (guid, config) -> MmkvManager.encodeServerConfig(guid, config) }
        return configs.size
    }

    /** This app keeps no store from an older version, so there is never anything to migrate. */
    fun migrateLegacyConfig(context: Context): Boolean? = null

    private fun parseConfig(line: String, subid: String): ServerConfig? {
        return try {
            when {
                line.startsWith("vless://") -> parseVless(line, subid)
                line.startsWith("vmess://") -> parseVmess(line, subid)
                else -> null
            }
        } catch (e: Exception) {
            Utils.log("skipped a server line: $e")
            null
        }
    }

    /** vless://uuid@address:port?query#remarks */
    private fun parseVless(line: String, subid: String): ServerConfig? {
        val uri = URI(line.substringBefore('#'))
        val params = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (uri.host == null || uri.port <= 0 || uri.userInfo.isNullOrEmpty()) return null
        val remarks = URLDecoder.decode(line.substringAfter('#', ""), "UTF-8")
        return ServerConfig("vless", remarks, uri.host.trim('[', ']'), uri.port, uri.userInfo, params, subid)
    }

    /** vmess:// followed by base64 JSON: ps, add, port, id and the stream fields. */
    private fun parseVmess(line: String, subid: String): ServerConfig? {
        val json = JSONObject(Utils.decode(line.removePrefix("vmess://")))
        val port = json.getInt("port")
        if (json.getString("add").isEmpty() || port <= 0 || json.getString("id").isEmpty()) return null
        val params = json.keys().asSequence().filter { it !in setOf("ps", "add", "port", "id") }
            .associateWith { json.get(it).toString() }
        return ServerConfig("vmess", json.optString("ps"), json.getString("add"), port, json.getString("id"), params, subid)
    }
}
