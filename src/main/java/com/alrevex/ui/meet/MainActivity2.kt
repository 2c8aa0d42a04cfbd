/*
 * The main screen of a V2Ray-based VPN client. onCreate inflates the binding, starts the geo-file
 * copy, attaches the view model observers, sets up the side-sheet menu and back handling. A
 * connect attempt sets isVpnConnecting and then follows the isRunning observer. With ads, it runs
 * a ping check whose result arrives in updateTestResultAction; that branch switches server, shows
 * or loads an interstitial, or shows the success UI. The interstitial callbacks in
 * showInterstitial finish the disconnect or after-connect flow. The steps coordinate only through
 * shared flags: isVpnConnecting, isConnectingWithAds, adIsLoading, numberOfCheckPing,
 * isTrustedForShowDisconnectAnim and the two interstitial slots.
 */
package com.alrevex.ui.meet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.navigation.NavigationView
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.sidesheet.SideSheetCallback
import com.tencent.mmkv.MMKV
import com.alrevex.R
import com.alrevex.databinding.ActivityMain2Binding
import com.alrevex.service.V2RayServiceManager
import com.alrevex.ui.BaseActivity
import com.alrevex.util.InterstitialAdMe
import com.alrevex.util.MmkvManager
import com.alrevex.util.NativeAdMe
import com.alrevex.util.Utils
import com.alrevex.viewmodel.MainViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import np.dcc.protect.EntryPoint
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class MainActivity2 : BaseActivity(), NavigationView.OnNavigationItemSelectedListener , InterstitialAdMe.OnAdStateChanged , NativeAdMe.OnNativeAdStateChanged {

    /**
     * MMKV stores are opened lazily in multi-process mode, so other processes of the app that open
     * the same IDs read and write the same data.
     */
    private val settingsStorage by lazy { MMKV.mmkvWithID("settings", MMKV.MULTI_PROCESS_MODE) }
    val xrayStorage by lazy { MMKV.mmkvWithID("xray", MMKV.MULTI_PROCESS_MODE) }
    private val mainStorage by lazy { MMKV.mmkvWithID("main", MMKV.MULTI_PROCESS_MODE) }

    /**
     * Set to true when the first-slot interstitial is dismissed or fails to show.
     */
    var isFirstInterstitialAdIsDisimissed: Boolean = false
    var isVpnConnecting = false
    private var isConnectingWithAds = false
    var isSmartLocation = true
    var isActionChangeServer = false // jsut for the Ad tags

    private var isInterstitialAdIsNoFill = false
    private var isDisconnectAdLoaded = false

    private var isOpenFromNotification = false
    var isFromGooglePlay = false
    var isTrustedForReloadServers = false
    var isVPNDisconnectedForPingReason = false

    var isTrustedForShowDisconnectAnim: Boolean = true

    /**
     * Slot used when showInterstitial is called with isFirstTime true; mInterstitialAd2 is the
     * slot for isFirstTime false. Each slot is cleared right after its ad is shown.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var mInterstitialAd2: InterstitialAd? = null
    lateinit var nativeAdMe: NativeAdMe
    /**
     * Checked together with mInterstitialAd in the test-result observer so that a second
     * after-connect ad load is not started while one is pending.
     */
    var adIsLoading: Boolean = false
    lateinit var binding: ActivityMain2Binding

    val adapter by lazy { MainRecyclerAdapter(this) }
    /**
     * Read once at construction, which forces the lazy xray store open, so MMKV must already be
     * initialized when the activity is instantiated. A missing key decodes to null, which compares
     * false, and later changes to the key are not seen.
     */
    val isAdRunning = xrayStorage.decodeString("MIFA_KEYS_IS_ADD_ON") == "on"


    companion object {
        init {
            EntryPoint.stub(20)
        }

        /**
         * Lives in the companion, so one value is shared by every instance in the process.
         */
        var isActivityIsRunning = false
    }

    lateinit var sideSheetBehavior: SideSheetBehavior<View>
    lateinit var standardBottomSheetBehavior: BottomSheetBehavior<View>
    /**
     * Main-looper handler; both interstitial callbacks clear all of its pending work when a
     * disconnect ad closes.
     */
    var disconnectHandler = Handler(Looper.getMainLooper())

    /**
     * Counts noConnection ping results: at 0 the first one triggers one retry, at 1 the next one
     * is reported. The isRunning observer resets it to 0 before each ad-mode ping check.
     */
    var numberOfCheckPing = 0
    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires. Only RESULT_OK continues: disconnectVpnWithAds runs first,
     * then startV2Ray(false); any other result is ignored.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            disconnectVpnWithAds()
            Log.d("com.alrevex.enter", "result ok")
            startV2Ray(false)
            Log.d("com.alrevex.enter", "started")
        }
    }

    val mainViewModel: MainViewModel by viewModels()



    /**
     * Initializes the activity.
     * @param savedInstanceState The saved instance state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMain2Binding.inflate(layoutInflater)
        setContentView(binding.root)

        // The start action is overwritten after it is detected, so later reads of this intent no
        // longer see it.
        if (intent != null && intent.action =="com.alrevex.START_SERVICE") {
            isFromGooglePlay = true
            intent.action = ""
        }
        // The native ad is requested only when the ad flag was on at construction.
        if(isAdRunning) loadNativeAdMe()

        setupTextView()
        // copyAssets returns at once because the copying runs on the IO dispatcher, so the view
        // model setup does not wait for it.
        copyAssets()
        setupViewModel()
        migrateLegacy()

        val filter = IntentFilter("finish_activity")
        // Not exported, so the receiver only gets broadcasts from inside the app or the system.
        // Any broadcast with this action finishes the activity.
        ContextCompat.registerReceiver(this, mMsgReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val menu: MenuInflater = menuInflater
        // Cleared first so the side-sheet menu holds only the items inflated from left_side_sheet.
        binding.bottomAppBar.navigationView.menu.clear()
        menu.inflate(R.menu.left_side_sheet,binding.bottomAppBar.navigationView.menu)
        binding.bottomAppBar.navigationView.setNavigationItemSelectedListener(this@MainActivity2)

        //// SIDE SHEET
        val sideSheet = setUpSideSheet(binding.root, R.id.side_sheet, R.id.cancel_button)
        setSideSheetCallback(sideSheet)

        // Back closes the side sheet first, then the drawer, then the activity
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When the side sheet is open, back hides it and resets the status bar. The
                // navigation bar is reset too, except when ads are on and a native ad is loaded;
                // in that case the early return leaves its color unchanged.
                if (sideSheetBehavior.state == SideSheetBehavior.STATE_EXPANDED) {
                    sideSheetBehavior.hide()
                    changeNavAndStsColor(SurfaceColors.SURFACE_0.getColor(this@MainActivity2), "sts")
                    if (isAdRunning && nativeAdMe.getNativeAd() != null) return
                    changeNavAndStsColor(SurfaceColors.SURFACE_0.getColor(this@MainActivity2), "nav")
                } else if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) binding.drawerLayout.closeDrawer(
                    GravityCompat.START
                )
                else finish()
            }
        })

        setLightNavBar()
    }

    /**
     * Expanding the sheet hides the bottom sheet and tints both bars with SURFACE_4. Hiding it
     * restores the bottom sheet to its showing state unless a connection is in progress, resets
     * the status bar and cancels any running ping test.
     */
    private fun createSideSheetCallback(): SideSheetCallback {
        return object : SideSheetCallback() {
            override fun onStateChanged(sheet: View, newState: Int) {
                if (newState == SideSheetBehavior.STATE_EXPANDED) {
                    hideSheet()
                    changeNavAndStsColor(SurfaceColors.SURFACE_4.getColor(this@MainActivity2), "both")
                } else if (newState == SideSheetBehavior.STATE_HIDDEN) {
                    if (!isVpnConnecting) switchSheetToShowing()
                    changeNavAndStsColor(SurfaceColors.SURFACE_0.getColor(this@MainActivity2), "sts")
                    if (isAdRunning) nativeAdMe.getNativeAd()
                    mainViewModel.cancelPingTest()
                }
            }

            override fun onSlide(sheet: View, slideOffset: Float) {
            }
        }
    }

    private external fun hideSideSheet(sheetBehavior: SideSheetBehavior<View>, isFromSideSheet: Boolean)

    external fun hideSideSheet(fromSideSheet: Boolean)

    /**
     * Called with true from the serverSelected observer and the ping-reason restart, and with
     * false after the VPN permission is granted.
     */
    external fun startV2Ray(withAds: Boolean)
    /**
     * Called after every connect-success and disconnect path in this class to refresh the visible
     * controls.
     */
    external fun switchUIVisibility()
    private external fun setupTextView()

    // Copies the geo data files from the apk assets when they are missing
    private fun copyAssets() {
        val extFolder = Utils.userAssetPath(this)
        // The output folder is resolved on the main thread; only the file work runs on IO.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val geo = arrayOf("geosite.dat", "geoip.dat")
                // Only geosite.dat and geoip.dat at the asset root are copied, and only when
                // absent, so existing files in the user folder are never overwritten. Both streams
                // are closed by use even if copying throws, and any exception is logged rather
                // than rethrown.
                assets.list("")
                    ?.filter { geo.contains(it) }
                    ?.filter { !File(extFolder, it).exists() }
                    ?.forEach { file ->
                        val localFile = File(extFolder, file)
                        assets.open(file).use { input ->
                            FileOutputStream(localFile).use { output -> input.copyTo(output) }
                        }
                        Log.i("com.alrevex.enter", "Copied from apk assets folder to ${localFile.absolutePath}")
                    }
            } catch (e: Exception) {
                Log.e("com.alrevex.enter", "asset copy failed", e)
            }
        }
    }

    private external fun showSlide()

    private external fun migrateLegacy()

    private external fun saveWorker()

    private external fun importBatchConfig(server: String, subid: String = "")

    private external fun getCountryCode(countryName: String): String

    private external fun getPingAndConnect()

    public override external fun onResume()

    override external fun onAdLoaded(interstitialAd: InterstitialAd?, adType: String?, isFirstTime: Boolean)

    override external fun onLoadError(adType: String?, loadAdError: LoadAdError?)

    override external fun onNativeAdLoaded(ad: NativeAd?)

    override external fun onNativeAdFailedToLoad(adError: LoadAdError?)

    override external fun onNavigationItemSelected(item: MenuItem): Boolean

    private external fun loadNativeAdMe()

    /**
     * Called for the first ad-mode ping check and once more after the first noConnection result.
     */
    external fun isServerHasPing()

    private fun setupViewModel() {
        // The all-servers-blocked message appears only during a connect attempt; emissions at
        // other times are ignored.
        mainViewModel.isBlocked.observe(this@MainActivity2) { isBlocked ->
            if(isVpnConnecting) {
                Utils.log("isAllServersBlocked = " + isBlocked)
                showServersIsBlocked()
            }
        }
        // A selected server is applied and started only during a connect attempt. setActiveServer
        // runs before startV2Ray(true) so the start uses the new position.
        mainViewModel.serverSelected.observe(this@MainActivity2) { position ->
            Utils.log("serverSelected, isVpnConnecting = " + isVpnConnecting)
            if(isVpnConnecting) {
                setActiveServer(position)
                startV2Ray(true)
            }
        }
        // A non-negative index refreshes one row; any negative value, such as -1, rebinds the
        // whole list.
        mainViewModel.updateListAction.observe(this@MainActivity2) { index ->
            if (index >= 0) {
                adapter.notifyItemChanged(index)
            } else {
                adapter.notifyDataSetChanged()
            }
        }
        mainViewModel.testState.observe(this@MainActivity2) { content ->
            setTestState(content)
        }
        // The content is either a noConnection marker, possibly with a canceled marker, or a delay
        // parsed as an integer. For example, 4200 with smart location on switches server, while
        // 800 goes on to the ad or success path.
        mainViewModel.updateTestResultAction.observe(this@MainActivity2) { content ->
            Utils.log("updateTestResultActionForDev " + content)
            if (content.contains("noConnection")) {
                // The first noConnection result moves the counter from 0 to 1 and checks again. A
                // second one reports the server as not working, unless it came from a cancelled
                // test.
                if(numberOfCheckPing == 0) {
                    numberOfCheckPing = 1
                    isServerHasPing()
                } else  {
                    if(!content.contains("canceled")) showServerNotWorking()
                }
            } else {
                if(content.toInt() > 3500 && isSmartLocation) {
                    changeServer()
                } else {
                    // If an ad is loading but none is stored yet, this branch does nothing.
                    if(adIsLoading || mInterstitialAd != null) {
                        mInterstitialAd?.let { showInterstitial("afterConnectAds", true, it) }
                    } else {
                        if(isConnectingWithAds) {
                            // The change-server unit is used when the connect was triggered by a
                            // server change; otherwise the after-connect unit is used.
                            val unitId = if(isActionChangeServer) {
                                xrayStorage.decodeString("MIFA_KEYS_UNIT_CHANGE").toString()
                            } else {
                                xrayStorage.decodeString("MIFA_KEYS_UNIT_AFTER_CONNECT").toString()
                            }
                            // Set before the load starts so that a later test result takes the
                            // branch above instead of starting a second load.
                            adIsLoading = true
                            loadAd(true, "afterConnectAds", unitId)
                        } else {
                            V2RayServiceManager.updateNotificationFromAds(this@MainActivity2, binding.textSelectedServerName.text.toString())
                            showConnectionCharged()
                            this@MainActivity2.switchUIVisibility()
                        }
                    }
                }
            }
        }
        mainViewModel.isRunning.observe(this@MainActivity2) { isRunning ->
            Utils.log("isRunning " + isRunning + ", isVpnConnecting = " + isVpnConnecting)
            adapter.isRunning = isRunning
            // Enabled on every isRunning change, running or not.
            isTrustedForReloadServers = true
            if (isRunning) {
                if(isVpnConnecting) {
                    MmkvManager.saveVpnPermissionGranted()
                    cancelNotification()

                    // In ad mode, success is not shown yet. The counter is reset so one
                    // noConnection retry is available again, and the ping check decides what
                    // follows.
                    if (isAdRunning && isConnectingWithAds) {
                        isVpnConnecting = true
                        Utils.log("isSmartLocation " + isSmartLocation)
                        numberOfCheckPing = 0
                        isServerHasPing()
                    } else {
                        V2RayServiceManager.updateNotificationFromAds(this@MainActivity2, binding.textSelectedServerName.text.toString())
                        showConnectionCharged()
                        this@MainActivity2.switchUIVisibility()
                        this@MainActivity2.switchSheetToSuccess(true)
                    }
                } else {
                    this@MainActivity2.switchUIVisibility()
                }
            } else {
                // After a disconnect caused by a ping result, the VPN is restarted 500 ms later on
                // the main thread. The flag is cleared at once, before the timer fires, so the
                // next stop takes the normal path.
                if (isVPNDisconnectedForPingReason) {
                    Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        startV2Ray(true)
                    }
                    isVPNDisconnectedForPingReason = false
                } else {
                    // The sheet returns to its showing state 600 ms later, but only if
                    // isTrustedForShowDisconnectAnim is still true. A dismissed disconnect ad sets
                    // it to false first, so that delayed step cannot replace the disconnected
                    // sheet.
                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        if(isTrustedForShowDisconnectAnim) {
                            Utils.log("from isTrustedForShowDisconnectAnim")
                            this@MainActivity2.switchSheetToShowing()
                        }
                    }, 600)
                    this@MainActivity2.switchUIVisibility()
                    binding.btnConnect.iconTint = ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.colorAccent))
                    binding.textConnectionStatus.text = getString(R.string.not_connected)
                    setTestState(getString(R.string.not_connected))
                    binding.linGetPing.isFocusable = false
                }
            }
        }
    }

    private external fun disconnectVpnWithAds()

    external fun loadAd(
        isFirstTime: Boolean,
        adType: String,
        unitId: String
    )

    external fun connectToBestServer(withAds: Boolean, isActionChangeServer: Boolean, fromPingReason: Boolean)

    external fun showServerNotWorking()
    external fun showServersIsBlocked()

    external fun showConnectionCharged()


    /**
     * The callback is attached before show so that every outcome is handled. adType selects the
     * flow: disconnectAds completes the stop and re-enables the buttons, and afterConnectAds shows
     * the connected state. isFirstTime selects which stored slot is cleared.
     */
    fun showInterstitial(adType: String, isFirstTime: Boolean, interstitialAd: InterstitialAd) {
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                if(isFirstTime) {
                    isFirstInterstitialAdIsDisimissed = true
                    mInterstitialAd = null
                } else {
                    mInterstitialAd2 = null
                }
                // The disconnect flow blocks the delayed showing-state switch, jumps the animation
                // to its end and stops the service. Stopping the service then drives the isRunning
                // observer into its not-running branch.
                if(adType == "disconnectAds") {
                    isTrustedForShowDisconnectAnim = false
                    switchSheetToDisconnected(true)
                    mInterstitialAd = null
                    disconnectHandler.removeCallbacksAndMessages(null) // making sure the listener will be removed
                    binding.sheet.DisconnectAnim.setProgress(1f)
                    binding.sheet.textDisconnect.text = getString(R.string.disconnected)
                    Utils.stopVService(this@MainActivity2)
                    hideCircle()
                    binding.btnConnect.isEnabled = true
                    binding.btnConnect.isClickable = true
                    binding.cardServers.isEnabled = true
                    binding.cardServers.isClickable =true
                } else if(adType == "afterConnectAds") {
                    // The VPN state is checked on dismissal. If it is still running, the success
                    // UI appears after one second; otherwise the disconnected sheet is shown.
                    if(mainViewModel.isRunning.value == true) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            this@MainActivity2.switchSheetToSuccess(true)
                            this@MainActivity2.checkRate()
                            this@MainActivity2.showConnectionCharged()
                            this@MainActivity2.switchUIVisibility()
                            V2RayServiceManager.updateNotificationFromAds(this@MainActivity2, binding.textSelectedServerName.text.toString())
                        }, 1000)
                    } else {
                        switchSheetToDisconnected(true)
                    }
                }

            }

            // Unlike dismissal, failure leaves the disconnect animation at 0.8 and does not clear
            // isTrustedForShowDisconnectAnim, so the delayed showing-state switch can still run.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                if(isFirstTime) {
                    mInterstitialAd = null
                    isFirstInterstitialAdIsDisimissed = true
                } else {
                    mInterstitialAd2 = null
                }
                if(adType == "disconnectAds") {
                    mInterstitialAd = null
                    disconnectHandler.removeCallbacksAndMessages(null) // making sure the listener will be removed
                    binding.sheet.DisconnectAnim.setProgress(0.8f)
                    binding.sheet.textDisconnect.text = getString(R.string.disconnected)
                    Utils.stopVService(this@MainActivity2)
                    hideCircle()
                    binding.btnConnect.isEnabled = true
                    binding.btnConnect.isClickable = true
                    binding.cardServers.isEnabled = true
                    binding.cardServers.isClickable =true
                } else if(adType == "afterConnectAds") {
                    // If the first after-connect ad fails and a second is stored, the second is
                    // shown after 3 seconds with isFirstTime false. If that one also fails, the
                    // connected UI is shown directly.
                    if(isFirstTime) {
                        if( mInterstitialAd2 != null) {
                            Handler(Looper.getMainLooper()).postDelayed({this@MainActivity2.showInterstitial("afterConnectAds", false, mInterstitialAd2!!) }, 3000)
                        }
                    } else {
                        checkRate()
                        showConnectionCharged()
                        switchUIVisibility()
                        V2RayServiceManager.updateNotificationFromAds(this@MainActivity2, binding.textSelectedServerName.text.toString())
                    }
                }


            }

            override fun onAdShowedFullScreenContent() {
            }

            override fun onAdImpression() {
            }

            override fun onAdClicked() {
            }
        }
        // An interstitial can be shown only once, so its slot is cleared right after show so that
        // it is never reused.
        interstitialAd.show(this)
        if (isFirstTime) {
            mInterstitialAd = null
        } else {
            mInterstitialAd2 = null
        }
    }

    /**
     * Changes the navigation and status bar color.
     * @param color The color to set.
     * @param which The type of bar to change.
     */
    external fun changeNavAndStsColor(color: Int, which: String)

    external fun checkRate()

    external fun setConnecting()

    private external fun setDisconnecting()

    external fun cancelNotification()

    private external fun showSheet(withAnimation: Boolean)

    external fun showCircle()
    external fun hideCircle()

    external fun switchSheetToShowing()

    external fun switchSheetToSuccess(withAnimation: Boolean)

    external fun switchSheetToDisconnected(withAnimation: Boolean)

    private external fun switchSheetToDisconnecting(withAnimation: Boolean)

    override external fun onDestroy()

    external fun setActiveServer(position: Int)

    override external fun onStop()

    external fun changeServer()

    external fun setTestState(content: String?)

    /**
     * Created during construction, so it exists before onCreate registers it. Intent extras are
     * not read.
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    external fun hideSheet()

    private external fun setLightNavBar()

    protected external fun getSideSheetsContent(): Int

    private external fun setUpSideSheet(view: View, sideSheetContainerId: Int, closeIconButtonId: Int): View

    private external fun setSideSheetCallback(sideSheet: View)

    private external fun showSideSheet(sheetBehavior: SideSheetBehavior<View>)


}
