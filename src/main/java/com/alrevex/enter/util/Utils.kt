package com.alrevex.enter.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.alrevex.enter.service.V2RayServiceManager

object Utils {
    private const val TAG = "com.alrevex.enter"

    /** Names, in lower case, of Iran's mobile operators as a SIM reports them. */
    private val iranOperators = listOf("mci", "hamrah", "irancell", "mtn irancell", "rightel", "taliya", "shatel")

    fun log(message: String) {
        Log.d(TAG, message)
    }

    /** Stops the core and the VPN service, if it runs. */
    fun stopVService(context: Context) {
        V2RayServiceManager.stopV2Ray()
    }

    /** True when any network that is up is a VPN. */
    fun checkVPNStatus(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.allNetworks.any {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isUsingNightModeResources(resources: Resources): Boolean {
        return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /** Base64 (standard or URL-safe) to text; "" when the text is not base64. */
    fun decode(text: String): String {
        for (flags in intArrayOf(Base64.DEFAULT, Base64.URL_SAFE)) {
            try {
                return String(Base64.decode(text.trim(), flags or Base64.NO_WRAP), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                // tried with the next alphabet
            }
        }
        return ""
    }

    /** Folder for the core's geoip.dat and geosite.dat. */
    fun userAssetPath(context: Context): String {
        return (context.getExternalFilesDir("assets") ?: context.getDir("assets", 0)).absolutePath
    }

    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }

    fun isIranUser(lowerCaseOperatorName: String): Boolean {
        return iranOperators.any { lowerCaseOperatorName.contains(it) }
    }
}
