/*
 * Backs a screen that shows whether the VPN runs and how fast the running server answers. The
 * running state comes from a broadcast receiver registered through V2RayServiceManager, which is
 * unregistered when the model is cleared.
 */
package com.alrevex.enter.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.util.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InfoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Private and mutable; screens get it read-only through isSystemServiceRunning.
     */
    private val isRunning = MutableLiveData<Boolean>()
    private var stateReceiver: BroadcastReceiver? = null
    val updateTestResultActionForDevInfo by lazy { MutableLiveData<String>() }

    fun isSystemServiceRunning(): LiveData<Boolean> = isRunning

    fun startListenBroadcast() {
        // The receiver is kept so onCleared can unregister it.
        stateReceiver = V2RayServiceManager.registerStateReceiver(getApplication(), isRunning)
    }

    /** Milliseconds to the running server, or "noConnection". */
    fun testCurrentServerRealPing() {
        viewModelScope.launch {
            // Measured on the IO pool, then set back on the main thread where viewModelScope
            // resumes.
            val delay = withContext(Dispatchers.IO) { V2RayServiceManager.measureDelay() }
            // A delay of 0 or below, such as -1, counts as no connection.
            updateTestResultActionForDevInfo.value = if (delay > 0) "$delay" else "noConnection"
        }
    }

    /** The app has one subscription, the servers the backend sends. */
    fun getSubscriptionId(): String = ""

    fun setFirstServer() {
        // Picks the first guid in stored order; an empty list leaves the selection unchanged.
        MmkvManager.decodeServerList().firstOrNull()?.let { MmkvManager.setSelectServer(it) }
    }

    override fun onCleared() {
        stateReceiver?.let { getApplication<Application>().unregisterReceiver(it) }
        super.onCleared()
    }
}
