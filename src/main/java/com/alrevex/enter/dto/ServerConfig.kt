/*
 * Holds one server's fields and turns them into two JSON forms. toJson and fromJson round-trip the
 * fields for storage, and toXrayJson builds the single-outbound configuration the core runs.
 * fromJson needs every key that toJson writes and reads each params value back as a string. The
 * params keys toXrayJson reads depend on protocol: vless uses security, type and flow, while any
 * other protocol uses tls, net, aid and scy.
 */
package com.alrevex.enter.dto

import org.json.JSONArray
import org.json.JSONObject

/**
 * One server from a share link: its protocol ("vless" or "vmess"), remarks, address, port, user id
 * and the link's other fields (security, sni, fp, pbk, sid, spx, alpn, type or net, flow, ...).
 */
data class ServerConfig(
    val protocol: String,
    val remarks: String,
    val address: String,
    val port: Int,
    val id: String,
    val params: Map<String, String>,
    val subscriptionId: String,
) {
    /**
     * params is written as a nested object so fromJson can restore it key by key.
     */
    fun toJson(): String = JSONObject()
        .put("protocol", protocol).put("remarks", remarks).put("address", address).put("port", port)
        .put("id", id).put("params", JSONObject(params)).put("subscriptionId", subscriptionId)
        .toString()

    /** The xray configuration for this server: one outbound built from the link's fields. */
    fun toXrayJson(): String {
        val user = JSONObject().put("id", id)
        if (protocol == "vless") {
            user.put("encryption", "none").put("flow", params["flow"].orEmpty())
        } else {
            // Any protocol other than vless gets the vmess-style user. aid is parsed as an int and
            // falls back to 0 when it is absent or not a number (for example "x" gives 0), and scy
            // defaults to auto.
            user.put("alterId", params["aid"]?.toIntOrNull() ?: 0).put("security", params["scy"] ?: "auto")
        }
        // A missing or empty field falls back to none for security and tcp for network. A link
        // with an empty security therefore gets no tlsSettings block at all.
        val security = (if (protocol == "vless") params["security"] else params["tls"]).orEmpty().ifEmpty { "none" }
        val network = (if (protocol == "vless") params["type"] else params["net"]).orEmpty().ifEmpty { "tcp" }
        val stream = JSONObject().put("network", network).put("security", security)
        if (security == "tls" || security == "reality") {
            val tls = JSONObject().put("serverName", params["sni"].orEmpty()).put("fingerprint", params["fp"].orEmpty())
            // alpn is split on commas, so "h2,http/1.1" becomes ["h2","http/1.1"]. An absent alpn
            // leaves the key out.
            params["alpn"]?.let { tls.put("alpn", JSONArray(it.split(","))) }
            if (security == "reality") {
                tls.put("publicKey", params["pbk"].orEmpty()).put("shortId", params["sid"].orEmpty())
                    .put("spiderX", params["spx"].orEmpty())
            }
            // The key is built from the security name, giving either tlsSettings or
            // realitySettings.
            stream.put("${security}Settings", tls)
        }
        val server = JSONObject().put("address", address).put("port", port).put("users", JSONArray().put(user))
        val outbound = JSONObject().put("protocol", protocol)
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
        return JSONObject().put("outbounds", JSONArray().put(outbound)).toString()
    }

    companion object {
        fun fromJson(text: String): ServerConfig {
            val json = JSONObject(text)
            val params = json.getJSONObject("params")
            // getString and getInt throw a JSONException when a key is missing, so a stored entry
            // without any one of these fields cannot be read back.
            return ServerConfig(
                json.getString("protocol"), json.getString("remarks"), json.getString("address"),
                json.getInt("port"), json.getString("id"),
                params.keys().asSequence().associateWith { params.getString(it) },
                json.getString("subscriptionId"),
            )
        }
    }
}

/** A stored server as the list shows it. */
data class ServersCache(val guid: String, val config: ServerConfig)
