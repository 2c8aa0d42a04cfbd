/*
 * Keeps the server configs and the ordered guid list in step: a config is written before its guid
 * is listed, and removal drops both. The status answer's ad fields are copied into the XRAY store
 * under fixed keys.
 */
package com.alrevex.enter.util

import com.alrevex.enter.dto.ServerConfig
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's MMKV stores: servers by guid (ID_SERVER_CONFIG) in the order of the guid list in
 * ID_MAIN, the selected server, and the backend's ad settings under "XRAY".
 */
object MmkvManager {
    /**
     * The store ids are public so other code, such as the tests, can open the same stores.
     */
    const val ID_MAIN = "MAIN"
    const val ID_SETTING = "SETTING"
    const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    const val ID_XRAY = "XRAY"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"

    /**
     * Lazy, so MMKV has to be initialised only before the first access; multi-process mode lets
     * other processes of the app share the files.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val serverStorage by lazy { MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE) }
    private val xrayStorage by lazy { MMKV.mmkvWithID(ID_XRAY, MMKV.MULTI_PROCESS_MODE) }

    /** Status-answer fields stored under the names the screens read. */
    private val mifaKeys = mapOf(
        "admob_status" to "MIFA_KEYS_IS_ADD_ON",
        "app_id" to "MIFA_KEYS_APP_ID",
        "unit_before_connect" to "MIFA_KEYS_UNIT_BEFORE_CONNECT",
        "unit_after_connect" to "MIFA_KEYS_UNIT_AFTER_CONNECT",
        "unit_change" to "MIFA_KEYS_UNIT_CHANGE",
        "unit_disconnect" to "MIFA_KEYS_UNIT_DISCONNECT",
        "unit_native" to "MIFA_KEYS_UNIT_NATIVE",
    )

    fun decodeServerList(): MutableList<String> {
        // A missing list reads as "[]", so a new install gives an empty list; the returned list is
        // a copy and is saved only by encoding it back.
        val list = JSONArray(mainStorage.decodeString(KEY_ANG_CONFIGS) ?: "[]")
        return MutableList(list.length()) { list.getString(it) }
    }

    fun decodeServerConfig(guid: String): ServerConfig? {
        return serverStorage.decodeString(guid)?.let { ServerConfig.fromJson(it) }
    }

    fun encodeServerConfig(guid: String, config: ServerConfig) {
        serverStorage.encode(guid, config.toJson())
        val list = decodeServerList()
        // Only a new guid is appended, so rewriting a server keeps its place in the order.
        if (!list.contains(guid)) {
            list.add(guid)
            mainStorage.encode(KEY_ANG_CONFIGS, JSONArray(list).toString())
        }
    }

    /** The server the VPN connects to. */
    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    fun decodeSelectedServer(): ServerConfig? {
        // Null when nothing is selected or the selected guid no longer has a stored config.
        return mainStorage.decodeString(KEY_SELECTED_SERVER)?.let { decodeServerConfig(it) }
    }

    fun removeServerViaSubid(subid: String) {
        // The filter also deletes each dropped config, so one pass updates both stores; a config
        // that doesn't decode counts as another subscription's and stays listed.
        val kept = decodeServerList().filter { guid ->
            val remove = decodeServerConfig(guid)?.subscriptionId == subid
            if (remove) serverStorage.removeValueForKey(guid)
            !remove
        }
        // The selected server is left as it is, even when it was removed.
        mainStorage.encode(KEY_ANG_CONFIGS, JSONArray(kept).toString())
    }

    fun removeAllServer() {
        serverStorage.clearAll()
        mainStorage.removeValueForKey(KEY_ANG_CONFIGS)
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
    }

    fun saveMifaKeys(json: JSONObject) {
        // optString gives "" for a missing field, so an answer without it clears the stored value.
        mifaKeys.forEach { (field, key) -> xrayStorage.encode(key, json.optString(field)) }
        // The ad time is written only when present, so an earlier value is kept otherwise.
        if (json.has("ad_time")) {
            xrayStorage.encode("MIFA_KEYS_AD_TIME", json.getLong("ad_time"))
        }
    }

    fun saveVpnPermissionGranted() {
        xrayStorage.encode("IS_VPN_PERMISSION_GRANTED", true)
    }
}
