/*
 * Splash screen that shows a progress bar, waits two seconds, then calls Libv2ray.getS with the
 * Android ID and three strings from the native library, passing itself as the callback. The server
 * list arrives in onGetLogs, which stores each server's config and, when the "XRAY" store enables
 * ads, starts MobileAds and loads the interstitial and native ads. The status arrives in
 * onGetStatus, which saves keys, offers an update dialog or shows an error. Every path that leaves
 * the screen waits one second, sets progress to 100, opens MainActivity2 and finishes. The path
 * through the interstitial ad runs onAdLoaded, then setListenerAndShow, then the dismiss or
 * failure callback, and shares mInterstitialAd along the way.
 */
package com.alrevex.enter.ui.meet

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import com.tencent.mmkv.MMKV
import com.alrevex.enter.R
import com.alrevex.enter.databinding.ActivitySpalshBinding
import com.alrevex.enter.ui.BaseActivity
import com.alrevex.enter.util.InterstitialAdMe
import com.alrevex.enter.util.MmkvManager
import com.alrevex.enter.util.NativeAdMe
import libv2ray.DoV2rayPoint
import libv2ray.Libv2ray
import org.json.JSONObject

/**
 * Implements DoV2rayPoint so Libv2ray can deliver onGetLogs and onGetStatus here, and
 * OnAdStateChanged so InterstitialAdMe can report onAdLoaded or onLoadError.
 */
class SplashActivity : BaseActivity(), DoV2rayPoint, InterstitialAdMe.OnAdStateChanged {

    private lateinit var binding: ActivitySpalshBinding

    /**
     * Set in onAdLoaded and cleared in the dismiss and failure callbacks, so an ad that has
     * already been shown is not kept.
     */
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Opened lazily on first access; MULTI_PROCESS_MODE lets other processes of the app read and
     * write the same "XRAY" store that supplies the ad flag and unit IDs.
     */
    private val xrayStorage by lazy { MMKV.mmkvWithID("XRAY", MMKV.MULTI_PROCESS_MODE) }

    companion object {
        /**
         * Runs once when the class is initialised, so the library is loaded before any external
         * function below is called.
         */
        init {
            System.loadLibrary("libloggerlarge")
        }
    }

    /**
     * Implemented in the loaded native library; onCreate passes their results straight to getS.
     */
    private external fun logMessage() : String
    private external fun logLargeMessage() : String
    private external fun getSDKAds() : String


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySpalshBinding.inflate(layoutInflater)

        setContentView(binding.root)

        window.navigationBarColor = SurfaceColors.SURFACE_1.getColor(this)

        window.statusBarColor = SurfaceColors.SURFACE_1.getColor(this)

        binding.root.setBackgroundColor(SurfaceColors.SURFACE_1.getColor(this))

        // Progress climbs through the fixed steps 10, 30, 40, 50, 60 and 70, and reaches 100 just
        // before MainActivity2 opens.
        updateProgress(10)

        // Request the server list and status after a short delay; results arrive via onGetLogs / onGetStatus
        Handler(Looper.getMainLooper()).postDelayed({
            Libv2ray.getS("10", com.alrevex.enter.util.Utils.getAndroidID(this), getSDKAds(), logMessage(), this)
        }, 2000)
    }

    /**
     * Keeps the label and the bar in step, so updateProgress(30) shows "30%" and sets the bar to
     * 30.
     */
    private fun updateProgress(percentage: Int) {
        binding.textPercentage.text = "$percentage%"
        binding.progress.progress = percentage
    }

    override fun onGetLogs(response: String?) {
        updateProgress(30)
        val servers = arrayListOf<String>()
        // A null response becomes the text "null", which JSONObject rejects with a JSONException;
        // a missing "servers" array throws the same way.
        val serversArray =  JSONObject(response.toString()).getJSONArray("servers")

        // Keeps the "config" value of each array element in order; an element without "config"
        // throws a JSONException and stops the method.
        for (i in 0 until serversArray.length()) {
            servers.add(serversArray.getJSONObject(i).get("config").toString())
        }

        updateProgress(40)
        // Clears the previously stored servers before the new list is written below.
        MmkvManager.removeAllServer()

        // Each config is followed by a newline, so the configs "a" and "b" are stored as "a\nb\n",
        // including the trailing newline.
        val builder = java.lang.StringBuilder()

        for (i in 0 until servers.size) {
            builder.append(servers[i] + "\n")
        }

        // This Utils is referenced without the com.alrevex.enter.util prefix used elsewhere in the
        // class; apply() writes the text under "config" asynchronously.
        Utils.getConfig(applicationContext).edit().putString("config", builder.toString()).apply()

        updateProgress(50)
        // Only the exact value "on" enables ads; a null or any other value takes the else branch
        // and leaves after one second.
        if (xrayStorage.decodeString("MIFA_KEYS_IS_ADD_ON") == "on") {
            // The ad loads start inside the initialisation callback, so they run once MobileAds is
            // ready; the screen then waits for onAdLoaded or onLoadError.
            MobileAds.initialize(this) {
                InterstitialAdMe.loadAds(
                    "splashAds", this, this,
                    xrayStorage.decodeString("MIFA_KEYS_UNIT_BEFORE_CONNECT").toString()
                )
                updateProgress(60)
                NativeAdMe.buildNativeAdLoader(
                    this,
                    xrayStorage.decodeString("MIFA_KEYS_UNIT_NATIVE").toString()
                )
            }
        } else {
            // myLooper()!! requires the thread that calls onGetLogs to have a Looper, otherwise it
            // throws a NullPointerException.
            Handler(Looper.myLooper()!!).postDelayed({
                updateProgress(100)
                startActivity(Intent(this, MainActivity2::class.java))
                finish()
            }, 1000)

        }


    }

    override fun onGetStatus(response: String?) {
        // A null response becomes "null" and a missing "status" key throws, both as JSONException;
        // get returns Any, and == compares it to the strings with equals.
        val json = JSONObject(response.toString())
        val status = json.get("status")

        if (status == "ok") {
            MmkvManager.saveMifaKeys(json)

            // getString throws a JSONException when "admob_status" is absent, and that throw falls
            // outside the try below.
            if (json.getString("admob_status") == "on") {
                try {
                    // If the app has no meta-data, assigning the null result to the non-null
                    // Bundle throws, and the catch block logs it.
                    val ai: ApplicationInfo = packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.GET_META_DATA
                    )
                    val metaData: Bundle = ai.metaData;
                    metaData
                        .putString("com.google.android.gms.ads.APPLICATION_ID", xrayStorage
                            .decodeString("MIFA_KEYS_APP_ID"))
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        } else if (status == "update") {
            // The package_name value becomes the id parameter of the Play Store link built in
            // showUpdate.
            showUpdate(json.get("package_name").toString())
        } else {
            // Any other status hides the progress UI and leaves the user on the splash screen with
            // no further navigation.
            binding.progress.hide()
            binding.textPercentage.visibility = View.INVISIBLE
            binding.textView2.visibility = View.INVISIBLE
            Toast.makeText(applicationContext, "Please try again later.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose either Update or Support.
     */
    private fun showUpdate(pk: String) {
        binding.progress.hide()
        binding.textPercentage.visibility = View.INVISIBLE
        binding.textView2.visibility = View.INVISIBLE

        val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(this)

        builder.setMessage(getString(R.string.please_update))
            .setTitle(getString(R.string.update))
            .setPositiveButton(getString(R.string.update)) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=$pk"))

                try {
                    // Tries the Play Store app first by copying the intent with a package set; if
                    // that app is absent, the original intent, without a package, opens any
                    // handler for the URL.
                    startActivity(Intent(intent).setPackage("com.android.vending"))
                } catch (activityNotFoundException: ActivityNotFoundException) {
                    startActivity(intent)
                }
                finish()
            }
            .setNegativeButton(getString(R.string.support)) { _, _ ->
                composeGmail()
            }
            .setCancelable(false)

        builder.show()
    }

    /**
     * ACTION_SENDTO with a bare "mailto:" limits the choice to email apps, and the body carries
     * the Android ID for support.
     */
    private fun composeGmail() {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_SUBJECT, "Report Problem")
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "DeviceID : " + com.alrevex.enter.util.Utils.getAndroidID(this) + "\n"
        )
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        startActivity(intent)
    }

    /**
     * Installs the callback before calling show, so dismissal or failure moves on to
     * MainActivity2; when mInterstitialAd is null it does nothing.
     */
    private fun setListenerAndShow() {
        if (mInterstitialAd != null) {

            mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    mInterstitialAd = null
                    val activity = this@SplashActivity
                    Handler(Looper.myLooper()!!).postDelayed({
                        updateProgress(100)
                        startActivity(Intent(activity, MainActivity2::class.java))
                        finish()
                    }, 1000)
                }

                // Failing to show leaves the screen the same way as dismissal, so an ad error
                // never blocks the user.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    mInterstitialAd = null
                    val activity = this@SplashActivity
                    Handler(Looper.myLooper()!!).postDelayed({
                        updateProgress(100)
                        startActivity(Intent(activity, MainActivity2::class.java))
                        finish()
                    }, 1000)
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                }

                override fun onAdImpression() {
                    // Called when an impression is recorded for an ad.
                }

                override fun onAdClicked() {
                    // Called when ad is clicked.
                }
            }

            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(this)
            } else {
                Handler(Looper.myLooper()!!).postDelayed({
                    updateProgress(100)
                    startActivity(Intent(this, MainActivity2::class.java))
                    finish()
                }, 1000)
            }
        }
    }

    /**
     * Shows the ad as soon as it loads; the splash screen stays open until the callback set in
     * setListenerAndShow navigates away.
     */
    override fun onAdLoaded(interstitialAd: InterstitialAd, adType: String) {
        updateProgress(70)
        mInterstitialAd = interstitialAd

        setListenerAndShow()
    }

    /**
     * A failed ad load still moves on to MainActivity2 after the same one-second delay.
     */
    override fun onLoadError(adType: String) {
        Handler(Looper.myLooper()!!).postDelayed({
            // Perform actions after 1 seconds delay
            updateProgress(100)
            startActivity(Intent(this, MainActivity2::class.java))
            finish()
        }, 1000)
    }
}
