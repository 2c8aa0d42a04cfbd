package com.alrevex.enter.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.alrevex.enter.R
import com.alrevex.enter.dto.ServersCache
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.util.MmkvManager
import com.alrevex.enter.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var stateReceiver: BroadcastReceiver? = null
    private var fastestPingReceived = false
    private var allPingJob: Job? = null
    private var devPingJob: Job? = null

    /** The app has one subscription, the servers the backend sends. */
    val subscriptionId = ""
    val serversCache = mutableListOf<ServersCache>()

    /** Last delay per server guid in milliseconds; -1 when it didn't answer. */
    val serverDelays = mutableMapOf<String, Long>()
    val isRunning by lazy { MutableLiveData<Boolean>() }
    val updateListAction by lazy { MutableLiveData<Int>() }
    val updateTestResultAction by lazy { MutableLiveData<String>() }
    val updateTestResultActionForDev by lazy { MutableLiveData<String>() }
    val selectServerResultAction by lazy { MutableLiveData<Int>() }
    val isAllServersBlocked by lazy { MutableLiveData<Boolean>() }

    fun reloadServerList() {
        serversCache.clear()
        MmkvManager.decodeServerList().forEach { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { serversCache.add(ServersCache(guid, it)) }
        }
        updateListAction.value = -1
    }

    fun startListenBroadcast() {
        stateReceiver = V2RayServiceManager.registerStateReceiver(getApplication(), isRunning)
    }

    fun setFastestPingReceived(received: Boolean) {
        fastestPingReceived = received
    }

    /**
     * Pings every server at once, updating each row as its answer comes. With connectAfter the
     * first server to answer becomes the selected one and its position goes to
     * selectServerResultAction; when none answers, isAllServersBlocked is set.
     */
    fun testAllRealPing(vpnUp: Boolean, connectAfter: Boolean) {
        Utils.log("testAllRealPing, vpnUp = $vpnUp, connectAfter = $connectAfter")
        allPingJob?.cancel()
        val servers = serversCache.toList()
        allPingJob = viewModelScope.launch {
            servers.mapIndexed { index, server ->
                launch {
                    val delay = withContext(Dispatchers.IO) { Libv2ray.measureOutboundDelay(server.config.toXrayJson()) }
                    serverDelays[server.guid] = delay
                    updateListAction.value = index
                    if (connectAfter && delay > 0 && !fastestPingReceived) {
                        fastestPingReceived = true
                        MmkvManager.setSelectServer(server.guid)
                        selectServerResultAction.value = index
                    }
                }
            }.joinAll()
            if (connectAfter && !fastestPingReceived) {
                isAllServersBlocked.value = true
            }
        }
    }

    /**
     * Measures the running server. "dev" reports milliseconds or "noConnection" to
     * updateTestResultActionForDev; any other mode reports a text for the user.
     */
    fun testCurrentServerRealPing(mode: String) {
        val job = viewModelScope.launch {
            val delay = withContext(Dispatchers.IO) { V2RayServiceManager.measureDelay() }
            if (mode == "dev") {
                updateTestResultActionForDev.value = if (delay > 0) "$delay" else "noConnection"
            } else {
                val app = getApplication<Application>()
                updateTestResultAction.value = if (delay > 0) {
                    app.getString(R.string.connection_test_available, delay)
                } else {
                    app.getString(R.string.connection_test_fail)
                }
            }
        }
        if (mode == "dev") devPingJob = job
    }

    /** Stops the running tests; a server check cut short reports "noConnection canceled". */
    fun cancelPingTest() {
        allPingJob?.cancel()
        if (devPingJob?.isActive == true) {
            devPingJob?.cancel()
            updateTestResultActionForDev.value = "noConnection canceled"
        }
    }

    override fun onCleared() {
        stateReceiver?.let { getApplication<Application>().unregisterReceiver(it) }
        cancelPingTest()
        super.onCleared()
    }
}
