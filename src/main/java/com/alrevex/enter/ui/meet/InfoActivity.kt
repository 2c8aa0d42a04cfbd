/*
 * Runs the startup screen of the VPN client: it checks the network, fetches settings and a server
 * list through the native Libv2ray.getS call, may start the VPN to measure a ping, loads ads and
 * finally opens MainActivity2. Control moves through callbacks: the InfoViewModel LiveData for
 * service state and ping results, onGetStatus from DoV2rayPoint, and the interstitial and native
 * ad listeners. Flags such as isRunningFromThisActivity, isVpnDisconnectedForPingReason,
 * isNativeLoaded and isUIWaitingForNativeAdMe pick the branch each callback takes, so they must be
 * set before the callback they steer fires. Along this path the progress bar shows 5, 30, 50, 70
 * and 100 percent.
 */
package com.alrevex.enter.ui.meet

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import com.tencent.mmkv.MMKV
import com.alrevex.enter.R
import com.alrevex.enter.databinding.ActivitySpalshBinding
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.ui.BaseActivity
import com.alrevex.enter.util.AngConfigManager
import com.alrevex.enter.util.InterstitialAdMe
import com.alrevex.enter.util.MmkvManager
import com.alrevex.enter.util.NativeAdMe
import com.alrevex.enter.util.Operator
import com.alrevex.enter.util.Utils
import com.alrevex.enter.viewmodel.InfoViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import libv2ray.DoV2rayPoint
import libv2ray.Libv2ray
import org.json.JSONObject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Important Note : This acts as a go through Activity !
 */
class InfoActivity : BaseActivity(), DoV2rayPoint, InterstitialAdMe.OnAdStateChanged,
    NativeAdMe.OnNativeAdStateChanged {
    private lateinit var binding: ActivitySpalshBinding
    /**
     * Holds the loaded interstitial from onAdLoaded until it is dismissed or fails to show, when
     * the callback clears it again.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Becomes true when the native ad loads, fails, or the 5000 ms timeout fires;
     * setupGotoActivity navigates at once only while it is true.
     */
    private var isNativeLoaded = false
    /**
     * Set by setupGotoActivity when it waits for the native ad, so the native ad callbacks know to
     * resume navigation.
     */
    private var isUIWaitingForNativeAdMe = false
    /**
     * Set when the service is stopped because of failed checks; the service-state observer then
     * calls setupAdMe instead of scheduling goDirectly.
     */
    private var isVpnDisconnectedForPingReason = false
    /**
     * Two background threads, used for the delays and native calls in go and goDirectly, keep them
     * off the main thread. The pool is shut down when the activity is destroyed.
     */
    private var backExecutor: java.util.concurrent.ExecutorService? = null
    private val backScope: CoroutineScope by lazy {
        // The pool is created on the first use of backScope, so backExecutor stays null and
        // onDestroy has nothing to shut down if no background work ever ran.
        val exec = Executors.newFixedThreadPool(2).also { backExecutor = it }
        CoroutineScope(exec.asCoroutineDispatcher())
    }
    private val xrayStorage: MMKV by lazy {
        // Opened in multi-process mode, so values written from other processes of the app are seen
        // here too.
        MMKV.mmkvWithID("XRAY", MMKV.MULTI_PROCESS_MODE)
    }
    /**
     * True only after firstGo starts the service; it makes the observer run the ping test, and
     * gotoMainActivityWithHandler stop the service, instead of treating the service as left over.
     */
    private var isRunningFromThisActivity = false
    /**
     * Stays 0 until the first "noConnection" result, then is set to 3 and never lowered, so it
     * marks that one retry has been made.
     */
    private var numberOfCheckPing = 0
    private val infoViewModel by viewModels<InfoViewModel>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Implemented in the library loaded by the companion object; logMessage and getSDKAds give two
     * of the arguments passed to Libv2ray.getS.
     */
    private external fun logLargeMessage(): String
    private external fun logMessage(): String
    private external fun getSDKAds(): String

    companion object {
        init {
            // Runs once when the class is first used, before any of the external functions can be
            // called.
            System.loadLibrary("libloggerlarge")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        binding = ActivitySpalshBinding.inflate(layoutInflater)
        setContentView(binding.root)
        updateProgress(5)
        // Notifies listeners through LocalBroadcastManager only while MainActivity2 reports that
        // it is running.
        if (MainActivity2.isActivityIsRunning) sendMessage()
        val operator = Operator.getDataSimOperator(this)
        Utils.log(operator)
        window.navigationBarColor = SurfaceColors.SURFACE_1.getColor(this)
        window.statusBarColor = SurfaceColors.SURFACE_1.getColor(this)
        binding.root.setBackgroundColor(SurfaceColors.SURFACE_1.getColor(this))
        if (intent != null && intent.hasExtra("from")) {
            when (intent.getStringExtra("from")) {
                "beforeDisconnectNotification" -> {
                }
            }
        }
        mainGo()

    }


    private fun mainGo() {
        // Without a network the retry dialog calls mainGo again, so the view model is set up only
        // once the network check passes.
        if (Utils.isNetworkAvailable(this)) setupViewModel()
        else showConnectionDialog()
    }


    private fun setupViewModel() {
        // The observer decides the next step from the service state: a running service started
        // here gets a ping test, one started elsewhere is stopped first, and a stopped service
        // leads to ads or to the server request.
        infoViewModel.isSystemServiceRunning().observe(this) { isRunning ->
            if (isRunning) {
                Utils.log("isRunning = true")
                isVpnRunningChanged = true
                if (isRunningFromThisActivity) {
                    Utils.log("setupViewModel -> isRunning -> isRunningFromThisActivity -> go(true)")
                    go(true)
                } else {
                    Utils.log("setupViewModel -> isRunning -> !isRunningFromThisActivity -> stopVpnAndGoDirectly()")
                    stopVpnAndGoDirectly()
                }

            } else {
                Utils.log("isRunning = false")
                if (isVpnDisconnectedForPingReason) {
                    Utils.log("setupViewModel -> !isRunning -> isVpnDisconnectedForPingReason -> setupAdMe()")
                    setupAdMe()
                } else {
                    // The 700 ms wait lets a service that is starting or stopping report its state
                    // first; goDirectly runs only if no running state was seen and this activity
                    // did not stop the service itself.
                    Observable.timer(
                        700L,
                        TimeUnit.MILLISECONDS
                    ).observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if (!isVpnRunningChanged && !isVpnDisconnectedFromThisActivity) {
                                Utils.log("setupViewModel -> !isRunning -> !isVpnDisconnectedFromThisActivity -> goDirectly()")
                                goDirectly()
                            }
                        }
                }
            }
        }

        infoViewModel.updateTestResultActionForDevInfo.observe(this) { result ->
            Utils.log("setupViewModel -> updateTestResultActionForDev -> $result")
            // On the first "noConnection" the test is repeated once with numberOfCheckPing set to
            // 3; a second one stops the service with the ping flag set, and the observer then goes
            // to setupAdMe.
            if (result.contains("noConnection")) {
                if (numberOfCheckPing > 0) {
                    isVpnDisconnectedForPingReason = true
                    Utils.stopVService(this)
                }
                if (numberOfCheckPing == 0) {
                    numberOfCheckPing = 3
                    isServerHasPing()
                }
            } else {
                // Any other result is read as an integer; above 3500, for example 4000, the
                // service is stopped before ads load, while 3500 or below keeps it running.
                if (result.toInt() > 3500) {
                    Utils.log("setupViewModel -> updateTestResultActionForDev -> $result -> stopVpnAndSetupAdMe()")
                    stopVpnAndSetupAdMe()
                } else {
                    Utils.log("setupViewModel -> updateTestResultActionForDev -> $result -> setupAdMe()")
                    setupAdMe()
                }
            }
        }
        // Called after both observers are attached, so the first updates from the broadcast are
        // not missed.
        infoViewModel.startListenBroadcast()
    }

    private fun sendMessage() {
        Intent("meet_vpn_intent").also {
            LocalBroadcastManager.getInstance(this).sendBroadcast(it)
        }
    }



    private fun firstGo() {
        Utils.log("firstGo")
        if (isUserTrustedForTurnOnVpn()) {
            Utils.log("VpnService.prepare")
            // The service starts only when prepare returns null, meaning the permission is already
            // held. Otherwise the ads are set up as when the user isn't trusted.
            if (VpnService.prepare(this) == null) {
                isRunningFromThisActivity = true
                V2RayServiceManager.startV2Ray(this, "sys")
            } else setupAdMe()
        } else {
            Utils.log("firstGo -> else -> setupAdMe()")
            setupAdMe()
        }
    }

    /**
     * Returns true only when the stored add-on value is "on", the stored permission flag is true
     * and Utils.checkVPNStatus reports no active VPN; the negated OR is the same as granted &&
     * addOn && !connected.
     */
    private fun isUserTrustedForTurnOnVpn(): Boolean {
        val grantedPermission =
            xrayStorage.decodeBool(
                "IS_VPN_PERMISSION_GRANTED",
                false
            )
        val isAdMeRunning =
            xrayStorage.decodeString("MIFA_KEYS_IS_ADD_ON") == "on"
        // Logs the view model's service state, while the result below uses Utils.checkVPNStatus
        // instead.
        Utils.log("grantedPermission = $grantedPermission &&  isAdMeRunning = $isAdMeRunning && isMyVpnConnected = ${infoViewModel.isSystemServiceRunning().value}")
        val isMyVpnConnected = Utils.checkVPNStatus(this)
        return (!(!isAdMeRunning || !grantedPermission || isMyVpnConnected))
    }

    private fun go(first: Boolean) {
        if (!first) binding.textInfo.text = "${getString(R.string.try_again)}..."
        else binding.textInfo.text = getString(R.string.get_information)
        // Runs the ping test 2000 ms later on the background pool, giving the freshly started
        // service time to come up.
        backScope.launch {
            delay(2000L)
            isServerHasPing()
        }
    }

    private fun stopVpnAndSetupAdMe() {
        Utils.stopVService(this)
        // Waits 500 ms after asking the service to stop before loading ads.
        Observable.timer(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                setupAdMe()
            }
    }

    private fun stopVpnAndGoDirectly() {
        Utils.stopVService(this)
        Observable.timer(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                goDirectly()
            }
    }

    /**
     * Set when gotoMainActivityWithHandler stops the service, so the observer's 700 ms check does
     * not call goDirectly during navigation.
     */
    internal var isVpnDisconnectedFromThisActivity = false
    internal var isVpnRunningChanged = false
    /**
     * Counts "connection" responses in onGetStatus; it is never reset, so the limit covers the
     * whole life of the activity.
     */
    private var retryCount = 0


    private fun goDirectly() {

        runOnUiThread {
            updateProgress(30)
        }
        backScope.launch {
            delay(1000L)// there is 500 ms delay when stop service
            // Passes this activity as the DoV2rayPoint callback, so the reply arrives in
            // onGetStatus.
            Libv2ray.getS(
                "21",
                Utils.getAndroidID(this@InfoActivity),
                getSDKAds(),
                logMessage(),
                Operator.getDataSimOperator(this@InfoActivity), this@InfoActivity
            )
        }
    }

    private fun setupAdMe() {
        runOnUiThread {
            // Both ad loaders start only from the MobileAds initialization callback, after the SDK
            // is ready.
            MobileAds.initialize(
                this@InfoActivity
            ) {
                NativeAdMe.initAdStateListener(this@InfoActivity)
                // The ad unit ids come from xrayStorage; a missing value becomes the text "null"
                // through toString.
                NativeAdMe.buildNativeAdLoader(this@InfoActivity, xrayStorage.decodeString(
                    "MIFA_KEYS_UNIT_NATIVE").toString())
                InterstitialAdMe.loadAds("splashAds", this@InfoActivity,
                    this@InfoActivity, xrayStorage.decodeString(
                        "MIFA_KEYS_UNIT_BEFORE_CONNECT").toString()
                )
            }
        }
    }

    private fun isServerHasPing() {
        infoViewModel.testCurrentServerRealPing()
    }


    /**
     * Shows the given percentage after the given delay in milliseconds, on the main thread.
     */
    private fun setProgressWithTimer(delay: Long, i: Int) {
        Observable.timer(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                updateProgress(i)

            }
    }

    private fun showConnectionDialog() {
        val dialog = MaterialAlertDialogBuilder(this, R.style.DialogTheme)
        dialog.setMessage(getString(R.string.internet_connection))
        dialog.setTitle(getString(R.string.internet_connection_check))
        dialog.setNeutralButton(getString(R.string.try_again)) { select, _ ->
            select.dismiss()
            mainGo()
        }
        // The dialog cannot be dismissed without the retry button, and it is shown only while the
        // activity is still alive.
        dialog.setCancelable(false)
        if (!this.isFinishing && !this.isDestroyed) dialog.show()
    }

    private fun updateProgress(percentage: Int) {
        // Posting to the main looper lets this be called from the background pool and native
        // callbacks.
        Handler(Looper.getMainLooper()).post {
            binding.textPercentage.text = "$percentage%"
            binding.progress.setProgressCompat(percentage, true)
        }

    }

    private fun importBatchConfig(server: String?, subid: String = "") {

        // With no subid the view model's subscription id is used instead.
        val subscriptionId = subid.ifEmpty {
            infoViewModel.getSubscriptionId()
        }
        // append is true only when subid is empty, because otherwise it holds the subid string,
        // which never equals true.
        val append = subid.ifEmpty { true }
        var count =
            AngConfigManager.importBatchConfig(server, subscriptionId, append == true)
        // When the raw text imports nothing, it is decoded with Utils.decode and imported again;
        // only a positive count then selects the first server.
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(
                Utils.decode(server!!),
                subscriptionId,
                append == true
            )
        }
        if (count > 0) {
            infoViewModel.setFirstServer()
        }
    }

    private fun showUpdate(pk: String) {
        // Hides the progress UI so only the non-cancelable update dialog remains.
        binding.progress.hide()
        binding.textPercentage.visibility = View.INVISIBLE
        binding.textInfo.visibility = View.INVISIBLE
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.please_update))
            .setTitle(getString(R.string.update))

            .setPositiveButton(
                getString(R.string.update)
            ) { _, _ ->
                val viewIntent =
                    Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=$pk")
                    )
                // Tries the Play Store app first and, if no activity handles that intent, opens
                // the same link with any handler; the activity then finishes either way.
                try {
                    startActivity(Intent(viewIntent).setPackage("com.android.vending"))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(viewIntent)
                }
                finish()

            }
            .setNegativeButton(
                getString(R.string.support)
            ) { _, _ ->
                openTelegramChannel()
            }
            .setCancelable(false)
            .also {
                if (!this.isFinishing && !this.isDestroyed) it.show()
            }

    }

    private fun openTelegramChannel() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://telegram.me/example_channel")
        startActivity(intent)
    }

    private fun setListenerAndShow() {
        // Returns without doing anything when no interstitial is loaded; the local value shadows
        // the field for the rest of the method.
        val mInterstitialAd: InterstitialAd = mInterstitialAd ?: return

        mInterstitialAd.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    // Clears the field on dismissal or show failure so the same ad is not shown
                    // twice, then continues toward MainActivity2.
                    this@InfoActivity.mInterstitialAd = null
                    setupGotoActivity()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    this@InfoActivity.mInterstitialAd = null
                    setupGotoActivity()
                }

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                }

                override fun onAdImpression() {
                    super.onAdImpression()

                }
            }
        mInterstitialAd.show(this)
    }
    private fun startNativeAdTimeout() {
        // Caps the wait for the native ad at 5000 ms by marking it loaded and retrying navigation.
        handler.postDelayed({
            isNativeLoaded = true
            setupGotoActivity()
        }, 5000)

    }

    private fun setupGotoActivity() {
        if (isNativeLoaded) {
            Utils.log("setupGotoActivity -> isNativeLoaded ")
            gotoMainActivityWithHandler()
        } else {
            // With the service running, navigation waits for the native ad, capped at 5000 ms by
            // startNativeAdTimeout(). Without it, navigation goes ahead at once.
            if (infoViewModel.isSystemServiceRunning().value == true) {
                isUIWaitingForNativeAdMe = true
                startNativeAdTimeout()
                Utils.log("setupGotoActivity -> !isNativeLoaded ")
            } else {
                gotoMainActivityWithHandler()
            }
        }
    }

    private fun gotoMainActivityWithHandler() {
        // A service started by this activity was only for the ping test, so it is stopped and its
        // tagged work cancelled before leaving.
        if (isRunningFromThisActivity) {
            isVpnDisconnectedFromThisActivity = true
            WorkManager.getInstance(this).cancelAllWorkByTag("myVWorkerXray")
            Utils.stopVService(applicationContext)
        }

        // Removes the pending native ad timeout so it cannot start navigation a second time.
        handler.removeCallbacksAndMessages(null)
        updateProgress(100)
        Handler(this.mainLooper).postDelayed({
            val intent = Intent(this@InfoActivity, MainActivity2::class.java)
            // When MainActivity2 is already running, the flags start it in a new task and clear
            // the old one instead of stacking a second copy.
            if (MainActivity2.isActivityIsRunning) intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }, 500)

    }

    private fun isFromIran(): Boolean {
        return true
    }

    /**
     * Reached only after setupAdMe loaded the ad; it moves progress to 70 and shows the ad at
     * once.
     */
    override fun onAdLoaded(interstitialAd: InterstitialAd, adType: String) {
        Utils.log("onAdLoaded:interstitialAd")
        updateProgress(70)
        this@InfoActivity.mInterstitialAd = interstitialAd
        setListenerAndShow()

    }

    /**
     * A failed interstitial skips the ad and goes on to navigation.
     */
    override fun onLoadError(adType: String) {
        Utils.log("onLoadError:interstitialAd")
        setupGotoActivity()

    }

    /**
     * Load and failure are handled alike: either ends the wait, and navigation resumes only if
     * setupGotoActivity is already waiting.
     */
    override fun onNativeAdLoaded(ad: NativeAd) {
        Utils.log("onNativeAdLoaded")
        isNativeLoaded = true
        if (isUIWaitingForNativeAdMe) setupGotoActivity()
    }

    override fun onNativeAdFailedToLoad(adError: LoadAdError) {
        Utils.log("onNativeAdFailedToLoad")
        isNativeLoaded = true
        if (isUIWaitingForNativeAdMe) setupGotoActivity()
    }

    override fun onDestroy() {
        // Stops the service whenever the activity is destroyed and lets the background pool finish
        // its queued tasks without taking new ones.
        Utils.stopVService(this)
        backExecutor?.shutdown()
        super.onDestroy()
    }

    /**
     * A response equal to "connection" means the request did not get through. Up to two more
     * attempts are made; the third failure stops the service and flags the ping reason.
     */
    override fun onGetStatus(response: String?, serversResponse: String?) {
        Utils.log("onGetStatus :${response}")

        if (response.toString() == "connection") {
            retryCount++
            if (retryCount >= 3) {
                isVpnDisconnectedForPingReason = true
                Utils.stopVService(this)
            } else goDirectly()

        } else {

            updateProgress(50)
            // Any other response is a JSON object carrying "status", and serversResponse carries the
            // "servers" array.
            val responseGetS = JSONObject(response.toString())
            // "ok" stores the settings and servers, "update" asks for an update, and any other
            // status hides the progress and shows a toast.
            when (responseGetS.get("status")) {
                "ok" -> {
                    // Called before the MIFA_KEYS_ values are read from xrayStorage further down.
                    MmkvManager.saveMifaKeys(responseGetS)
                    if (responseGetS.getString("admob_status") == "on") {
                        try {
                            val ai: ApplicationInfo = packageManager
                                .getApplicationInfo(
                                    packageName,
                                    PackageManager.GET_META_DATA
                                )
                            // ai.metaData is null when the manifest declares no meta-data; the
                            // null then fails the Bundle assignment and is caught below.
                            val bundle: Bundle = ai.metaData
                            bundle.putString(
                                "com.google.android.gms.ads.APPLICATION_ID",
                                xrayStorage.decodeString("MIFA_KEYS_APP_ID")
                            )
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                    val serverStorageArr = ArrayList<String>()
                    // Each element of "servers" gives its "config" value; two configs "a" and "b"
                    // become the text "a\nb\n" for the import.
                    val servers = JSONObject(serversResponse.toString()).getJSONArray("servers")

                    for (u in 0 until servers.length()) {
                        val server: JSONObject = servers.getJSONObject(u)
                        serverStorageArr.add(server["config"].toString())

                    }

                    // Existing servers are removed first, so the new list replaces the old one
                    // rather than adding to it.
                    MmkvManager.removeAllServer()
                    val builder = java.lang.StringBuilder()
                    for (i in serverStorageArr.indices) {
                        builder.append(serverStorageArr[i] + "\n")
                    }
                    importBatchConfig(builder.toString())
                    // The VPN ping path is taken only when the add-on value is "on" and the appRun
                    // counter is above 1; otherwise navigation starts directly without ads.
                    if (xrayStorage.decodeString("MIFA_KEYS_IS_ADD_ON") == "on" && com.alrevex.enter.ui.meet.Utils.appRun(
                            applicationContext
                        )
                            .getInt("appRun", 0) > 1
                    ) {
                        Utils.log("onGetStatus : AdMe On")
                        firstGo()
                    } else {
                        Utils.log("onGetStatus : AdMe off : gotoMainActivityWithHandler()")
                        gotoMainActivityWithHandler()
                    }

                }
                "update" -> {
                    // The dialog and views are touched through runOnUiThread, since this callback
                    // is not shown to run on the main thread.
                    runOnUiThread {
                        showUpdate(responseGetS.get("package_name").toString())
                    }

                }
                else -> {
                    runOnUiThread {
                        binding.progress.hide()
                        binding.textPercentage.visibility = View.INVISIBLE
                        binding.textInfo.visibility = View.INVISIBLE
                        Toast.makeText(
                            this.applicationContext,
                            "Please try again later.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
