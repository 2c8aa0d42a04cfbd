/*
 * Runs the main VPN screen: a connect button, a server list in a side sheet, a navigation drawer,
 * and interstitial and native ads, all driven by MainViewModel LiveData. A connect tap either asks
 * for VPN consent or calls connectToBestServer. In smart mode that pings every server, and the
 * service starts once selectServerResultAction reports one; otherwise the selected server starts
 * at once. The isRunning observer then shows an interstitial, runs a current-server ping, or
 * restores the idle or connected UI. Disconnecting with ads stops the service only from the ad
 * callbacks. The flags isVpnConnecting, adIsLoading, isConnectingWithAds and the cached
 * mInterstitialAd are shared by the click handler, the observers and the ad callbacks, and
 * setConnecting/setDisconnecting lock controls that switchUIVisibility or an ad callback unlocks.
 */
package com.alrevex.enter.ui.meet

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.TextUtilsCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.navigation.NavigationView
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.sidesheet.SideSheetCallback
import com.google.common.util.concurrent.ListenableFuture
import com.murgupluoglu.flagkit.FlagKit
import com.tencent.mmkv.MMKV
import com.alrevex.enter.R
import com.alrevex.enter.databinding.ActivityMain2Binding
import com.alrevex.enter.databinding.AdUnifiedBinding
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.ui.BaseActivity
import com.alrevex.enter.util.AngConfigManager
import com.alrevex.enter.util.CustomGridLayoutManager
import com.alrevex.enter.util.InterstitialAdMe
import com.alrevex.enter.util.MmkvManager
import com.alrevex.enter.util.NativeAdMe
import com.alrevex.enter.util.Operator
import com.alrevex.enter.util.Utils
import com.alrevex.enter.viewmodel.MainViewModel

import io.tooldroid.dialog.`ToolDroidDialog$101`

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Implements the drawer listener and both ad state interfaces, so InterstitialAdMe reports back
 * through onAdLoaded/onLoadError and NativeAdMe through onNativeAdLoaded/onNativeAdFailedToLoad.
 */
class MainActivity2 : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, InterstitialAdMe.OnAdStateChanged, NativeAdMe.OnNativeAdStateChanged {
    /**
     * Assigned in setUpSideSheet, reached from showSlide in onCreate. The back handler, the server
     * card click and hideSideSheet(Boolean) read it, so none of them may run before onCreate
     * reaches showSlide.
     */
    lateinit var sideSheetBehavior: SideSheetBehavior<View>
    /**
     * Created on first use and bound to the side sheet's RecyclerView; the isRunning observer
     * pushes the running state into it and updateListAction drives its refreshes.
     */
    private val adapter by lazy { MainRecyclerAdapter(this) }

    /**
     * Counts "noConnection" reports from updateTestResultActionForDev. At 0 the first report
     * triggers one more current-server ping and sets it to 1; any later report without "canceled"
     * goes to showServerNotWorking.
     */
    var numberOfCheckPing = 0
    /**
     * True from connectToBestServer until switchUIVisibility clears it. While true, a connect tap
     * cancels the attempt, and the blocked-servers and server-selection observers act.
     */
    var isVpnConnecting = false
    var isTrustedForShowRate = false
    /**
     * Reset to false at each connect and set to true by every isRunning emission; onResume reloads
     * the server list only while it is true.
     */
    var isTrustedForReloadServers = false
    var isFromGooglePlay = false
    /**
     * Callers set this just before loadAd, and onAdLoaded and onLoadError clear it. Together with
     * a null mInterstitialAd it keeps a second load from starting while one is in flight.
     */
    private var adIsLoading: Boolean = false
    /**
     * Cached by onAdLoaded and cleared when the ad is dismissed, fails to show or fails to load,
     * so each loaded ad is shown at most once.
     */
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. Any result other than RESULT_OK does nothing: no connection
     * attempt is made and the grant is not saved.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            connectToBestServer(true, false)
            MmkvManager.saveVpnPermissionGranted()
        }
    }
    /**
     * Holds the last isActionChangeServer passed to connectToBestServer. It picks the
     * after-connect ad unit: MIFA_KEYS_UNIT_CHANGE when true, MIFA_KEYS_UNIT_AFTER_CONNECT
     * otherwise.
     */
    var isActionChangeServer = false
    /**
     * Set in onCreate when the launch intent carries from=disconnectedNotification. It gates
     * native ad loading in onCreate and suppresses the connection-charged toast.
     */
    private var isOpenFromNotification = false

    val mainViewModel: MainViewModel by viewModels()
    private lateinit var binding: ActivityMain2Binding
    /**
     * When true, connectToBestServer pings every server and lets the view model choose one. When
     * false, it starts the stored selected server directly. showServerNotWorking's positive button
     * sets it back to true.
     */
    var isSmartLocation = true


    /**
     * Any local broadcast with action meet_vpn_intent closes this screen. It is registered in
     * onCreate and unregistered in onDestroy on the same LocalBroadcastManager.
     */
    private val mMsgReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    private val settingsStorage by lazy { MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE) }

    /**
     * Holds the ad switch, the ad unit ids and the worker delay read by this class; MMKV's
     * multi-process mode lets other processes of the app open the same store.
     */
    private val xrayStorage by lazy { MMKV.mmkvWithID("XRAY", MMKV.MULTI_PROCESS_MODE) }


    private val mainStorage by lazy { MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE) }

    /**
     * Evaluated once, when the instance is constructed and before onCreate, so a later change to
     * the stored value only affects a new instance. Only the exact string "on" enables ads; a
     * missing key compares as null and gives false.
     */
    private val isAdRunning = xrayStorage.decodeString("MIFA_KEYS_IS_ADD_ON") == "on"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called with the activity before super.onCreate, so it runs before any view is set up.
        `ToolDroidDialog$101`(this)
        super.onCreate(savedInstanceState)

        // Companion flag shared by the whole process; it stays true until onDestroy clears it.
        isActivityIsRunning = true

        binding = ActivityMain2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMsgReceiver, IntentFilter("meet_vpn_intent")
        )
        val slideSheet = binding.slideSheetBah
        // Inflates servers_side into slideSheetBah. This must come before showSlide, whose lookups
        // of the sheet container, close button, sideRecyclerView and card expect these views to
        // exist.
        View.inflate(this, sideSheetsContent, slideSheet)

        // With no "from" extra or any other value, isOpenFromNotification keeps its false default.
        if (intent != null) {
            if (intent.hasExtra("from")) {
                if (intent.getStringExtra("from") == "disconnectedNotification") {
                    isOpenFromNotification = true
                }
            }
        }

        // Inflated once here and handed to NativeAdMe.initAdStateListener; onNativeAdLoaded
        // inflates its own fresh binding for each ad it shows.
        val adBinding = AdUnifiedBinding.inflate(layoutInflater)


        showSlide()

        // The first back press closes an expanded side sheet and restores the bar colours. In any
        // other sheet state, including hidden or mid-drag, back finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback
        (true) {
            override fun handleOnBackPressed() { // Handle the back button event
                if (sideSheetBehavior.state == SideSheetBehavior.STATE_EXPANDED) {
                    sideSheetBehavior.hide()

                    window.navigationBarColor = SurfaceColors.SURFACE_0.getColor(this@MainActivity2)
                    if (!isAdRunning) {
                        window.statusBarColor = SurfaceColors.SURFACE_0.getColor(this@MainActivity2)
                    }
                } else {
                    finish()
                }

            }
        })

        // SURFACE_4 matches the native ad frame colour. It is reset to SURFACE_0 below when ads
        // are off, and again by onNativeAdFailedToLoad.
        window.navigationBarColor = SurfaceColors.SURFACE_4.getColor(this)
        binding.appBarLayout.setBackgroundColor(SurfaceColors.SURFACE_0.getColor(this))

        binding.toolbar.setBackgroundColor(SurfaceColors.SURFACE_0.getColor(this))
        binding.root.setBackgroundColor(SurfaceColors.SURFACE_0.getColor(this))
        binding.linGetPing.setBackgroundColor(SurfaceColors.SURFACE_0.getColor(this))

        window.statusBarColor = SurfaceColors.SURFACE_0.getColor(this)

        title = getString(R.string.app_name)
        setSupportActionBar(binding.toolbar)

        // With ads on, the native ad listener is always attached, but MobileAds is initialised and
        // a native ad requested only when the screen was opened from the disconnect notification;
        // the unit id is read from MIFA_KEYS_UNIT_NATIVE.
        if (isAdRunning) {
            NativeAdMe.initAdStateListener(this, adBinding, binding, this)
            if (isOpenFromNotification) {

                MobileAds.initialize(this) {
                    val adUnitId = "${xrayStorage.decodeString("MIFA_KEYS_UNIT_NATIVE")}"
                    NativeAdMe.buildNativeAdLoader(this, adUnitId)
                }

            }
        } else {
            window.navigationBarColor = SurfaceColors.SURFACE_0.getColor(this)
        }



        // The button has three meanings, checked in order: cancel a connection in progress,
        // disconnect a running VPN, or start connecting.
        binding.btnConnect.setOnClickListener {
            Utils.log("btnConnect Clicked!, isVpnConnecting = $isVpnConnecting")

            // This branch also covers waiting on a ping test or an after-connect ad. It stops the
            // service, and switchUIVisibility redraws the controls from isRunning.
            if (isVpnConnecting) {
                isVpnConnecting = false
                setDisconnecting()
                Utils.stopVService(this)
                switchUIVisibility()
                Utils.log("return")
                return@setOnClickListener
            }

            Utils.log("viewModelState = ${mainViewModel.isRunning.value}")
            // With ads, stopping the service is deferred to the interstitial callbacks or
            // onLoadError. Without ads it stops now, and the isRunning observer resets the UI when
            // the service reports it has stopped.
            if (mainViewModel.isRunning.value == true) {
                Utils.log("viewModelState = $isAdRunning")


                if (isAdRunning) {
                    Utils.log("viewModelState = disconnectVpnWithAds")
                    disconnectVpnWithAds()
                } else {
                    Utils.log("viewModelState = Utils.stopVService(this)")
                    setDisconnecting()

                    Utils.stopVService(this)
                }
            } else {
                Utils.log("viewModelState = prepareVPN...")
                // VpnService.prepare returns null when this app already holds VPN consent.
                // Otherwise it returns the intent for the system consent dialog, whose result
                // arrives in requestVpnPermission.
                val intent = VpnService.prepare(this)
                if (intent == null) {

                    connectToBestServer(true, false)


                } else {

                    requestVpnPermission.launch(intent)

                }
            }

        }


        // Night resources get a low button elevation. Light resources get white card and button
        // backgrounds and a much higher elevation.
        if (Utils.isUsingNightModeResources(resources)) {
            binding.btnConnect.elevation = 4.0F
        } else {
            binding.cardServers.setCardBackgroundColor(ContextCompat.getColor(this, R
                    .color.white))
            binding.btnConnect.elevation = 100.0F
            binding.btnConnect.setBackgroundColor(ContextCompat.getColor(this, R.color
                    .white))
        }


        // The launch counter only grows while it is below 2. For example, the first launch stores
        // 1, the second stores 2, and later launches leave it at 2. checkRate needs a value above
        // 1, so the rate sheet can appear from the second launch on.
        if (com.alrevex.enter.ui.meet.Utils.appRun(applicationContext).getInt("appRun", 0) < 2) {
            var appRun = com.alrevex.enter.ui.meet.Utils.appRun(applicationContext).getInt("appRun", 0)
            com.alrevex.enter.ui.meet.Utils.appRun(applicationContext).edit().putInt("appRun", ++appRun).apply()
        }

        // An anonymous subclass with no overrides; syncState aligns the toolbar's drawer icon with
        // the drawer's current open or closed state.
        val toggle = object : ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.toolbar, R.string.app_name, R.string.app_name
        ) {}
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.navView.setNavigationItemSelectedListener(this)
        binding.version.text = "v1.4.8"
        // The ping row only acts while the VPN runs. It passes "else", unlike isServerHasPing,
        // which passes "dev".
        binding.linGetPing.setOnClickListener {
            if (mainViewModel.isRunning.value == true) {
                setTestState(getString(R.string.connection_test_testing))
                mainViewModel.testCurrentServerRealPing("else")
            }
        }

        // Tapping the root hides the sheet with false, so a running ping test is not cancelled,
        // unlike the close button, the sheet background tap or a drag to hidden.
        binding.root.setOnClickListener {
            hideSideSheet(false)
        }

        // setupViewModel registers every observer and then calls startListenBroadcast.
        // importConfigs may call reloadServerList directly, while copyAssets and migrateLegacy run
        // on the IO dispatcher.
        setupViewModel()
        importConfigs()
        copyAssets()
        migrateLegacy()

        // On Android 13 and later, notifications need a runtime grant. Both branches make the same
        // request with code 1378, and the outcome is left to the system dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1378
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1378
                    )
                }
            }
        }

    }

    /**
     * Entry point for every connect attempt, reached from the connect button, the VPN consent
     * result and the retry in showServerNotWorking. It marks the attempt as in progress before
     * choosing the smart or direct path.
     */
    fun connectToBestServer(showAdIfNeeded: Boolean, isActionChangeServer: Boolean) {
        this.isActionChangeServer = isActionChangeServer
        isVpnConnecting = true
        // Keeps onResume from reloading the server list mid-connect until the next isRunning
        // emission sets it true again.
        isTrustedForReloadServers = false
        Utils.log("connectToBestServer,  isSmartLocation : $isSmartLocation")
        // On the smart path showAdIfNeeded is not used; the selectServerResultAction observer
        // later calls startV2Ray(true).
        if (isSmartLocation) {
            Utils.log("getPingAndConnect")
            setConnecting()
            getPingAndConnect()
        } else {
            Utils.log("startV2RayWithOutPing")
            startV2Ray(showAdIfNeeded)
        }
    }

    /**
     * Clears the view model's fastest-ping flag, then starts a real-ping test of every server. The
     * second argument is true here and false when the side sheet opens.
     */
    private fun getPingAndConnect() {
        mainViewModel.setFastestPingReceived(false)
        mainViewModel.testAllRealPing(Utils.checkVPNStatus(this), true)
    }

    /**
     * Imports whatever string getConfig holds under "config", with "" when the key is absent, into
     * the current subscription.
     */
    private fun importConfigs() {
        val configs = com.alrevex.enter.ui.meet.Utils.getConfig(applicationContext)
        importBatchConfig(configs.getString("config", ""))
    }

    /**
     * Imports one batch of server links into a subscription. With the default empty subid it uses
     * the view model's subscriptionId and appends; with a non-empty subid it imports into that id
     * without appending. The server list is reloaded only when at least one config was added.
     */
    private fun importBatchConfig(server: String?, subid: String = "") {
        var subscriptionId = subid
        var append = false
        if (subid.isEmpty()) {
            subscriptionId = mainViewModel.subscriptionId
        }

        // Append only when no subscription id was passed in
        if (subid.isEmpty()) {
            append = true
        }

        // A count of 0 or less triggers one retry on Utils.decode(server). For example, text that
        // yields no configs as given is decoded and imported again, and a count of 3 from that
        // retry leads to a reload.
        var count = AngConfigManager.importBatchConfig(server, subscriptionId, append)
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(server!!), subscriptionId, append)
        }
        if (count > 0) {
            mainViewModel.reloadServerList()
        }
    }

    /**
     * Locks the UI and loads the disconnect interstitial from MIFA_KEYS_UNIT_DISCONNECT. The VPN
     * keeps running until the ad is dismissed, fails to show or fails to load; each of those paths
     * calls stopVService.
     */
    private fun disconnectVpnWithAds() {

        setDisconnecting()
        adIsLoading = true
        val adUnitId = "${xrayStorage.decodeString("MIFA_KEYS_UNIT_DISCONNECT")}"
        loadAd(true, "disconnectAds", adUnitId)

    }

    /**
     * Disables the connect button, the ping row and the server card, so nothing can start again
     * until switchUIVisibility or an ad callback re-enables them.
     */
    private fun setDisconnecting() {

        binding.btnConnect.isClickable = false
        binding.btnConnect.isEnabled = false
        binding.progressConnection.show()
        binding.textConnectionStatus.text = getString(R.string.disconnecting)
        binding.textConnectionStatus2.text = getString(R.string.disconnecting)

        binding.linGetPing.isFocusable = false
        binding.linGetPing.isClickable = false
        binding.linGetPing.isEnabled = false

        binding.cardServers.isEnabled = false
        binding.cardServers.isClickable = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            binding.btnConnect.outlineAmbientShadowColor = (ContextCompat.getColor(applicationContext, R.color.connectingColor))
            binding.btnConnect.outlineSpotShadowColor = (ContextCompat.getColor(applicationContext, R.color.connectingColor))
        }
        binding.btnConnect.iconTint = ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.connectingColor))
    }

    /**
     * Shows the remark and icon of serversCache[position]; the position must be a valid index into
     * that cache. A remark containing "Smart" gets the speed icon centred, and any other remark
     * gets a stretched flag looked up through getCountryCode.
     */
    fun setActiveServer(position: Int) {
        binding.textSelectedServerName.text = mainViewModel.serversCache[position].config.remarks
        if (mainViewModel.serversCache[position].config.remarks.contains("Smart")) {
            binding.imageFlag.setImageResource(R.drawable.ic_xray_speed2)
            binding.imageFlag.scaleType = ImageView.ScaleType.CENTER
        } else {
            binding.imageFlag.scaleType = ImageView.ScaleType.FIT_XY
            binding.imageFlag.setImageResource(FlagKit.getResId(this, "${getCountryCode(mainViewModel.serversCache[position].config.remarks)}"))
        }
    }

    /**
     * Strips digits from the remark, trims it, and compares it with the English display name of
     * each ISO country code, returning the first match or null. For example, "Germany 2" becomes
     * "Germany", which matches DE. A remark with any other text left in it, such as a city suffix,
     * returns null.
     */
    fun getCountryCode(countryName: String): String? {
        for (countryCode in Locale.getISOCountries()) {
            val cleanedCountryName = countryName.filter { !it.isDigit() }.toString()
            val locale = Locale("", countryCode)
            if (locale.getDisplayName(Locale("en")) == cleanedCountryName.trim()) {
                return countryCode
            }
        }
        return null
    }

    /**
     * Wires every LiveData observer to this activity's lifecycle; the observers carry the connect
     * flow forward after the service or a ping test reports back.
     */
    private fun setupViewModel() {
        // Acts only while a connect attempt is in progress; a report at other times is only
        // ignored.
        mainViewModel.isAllServersBlocked.observe(this) {
            if (isVpnConnecting) {
                Utils.log("isAllServersBlocked = $it")
                showServersIsBlocked()
            }
        }


        // Carries the position of the server chosen by the smart ping test. The service starts
        // only while a connect attempt is in progress, so a selection from a side-sheet ping while
        // idle changes nothing here.
        mainViewModel.selectServerResultAction.observe(this) { it ->
            Utils.log("serverSelected, isVpnConnecting = $isVpnConnecting")

            if (isVpnConnecting) {
                setActiveServer(it)
                startV2Ray(true)
                return@observe
            }

        }


        // An index of 0 or more refreshes that one row; a negative index redraws the whole list.
        mainViewModel.updateListAction.observe(this) { index ->
            if (index >= 0) {
                adapter.notifyItemChanged(index)
            } else {
                adapter.notifyDataSetChanged()
            }
        }

        mainViewModel.updateTestResultAction.observe(this) { state ->
            setTestState(state)
        }

        // Receives the outcome of the current-server ping. Any report that does not contain
        // "noConnection" counts as success and moves on to the after-connect interstitial.
        mainViewModel.updateTestResultActionForDev.observe(this) {
            Utils.log("updateTestResultActionForDev $it")

            if (it.contains("noConnection")) {
                if (numberOfCheckPing == 0) {
                    numberOfCheckPing = 1
                    isServerHasPing()
                } else {
                    if (!it.contains("canceled")) {
                        showServerNotWorking()
                    }
                }
            } else {


                // A new ad is loaded only when none is loading, none is cached, and this start
                // asked for ads. Otherwise showInterstitial shows the cached ad, or with no cached
                // ad just shows the toast and restores the UI.
                if (!adIsLoading && mInterstitialAd == null && isConnectingWithAds) {
                    val adUnitId = if (isActionChangeServer) {
                        "${xrayStorage.decodeString("MIFA_KEYS_UNIT_CHANGE")}"
                    } else {
                        "${xrayStorage.decodeString("MIFA_KEYS_UNIT_AFTER_CONNECT")}"
                    }
                    adIsLoading = true
                    loadAd(true, "afterConnectAds", adUnitId)
                } else {
                    showInterstitial("afterConnectAds")
                }

            }

        }

        // Central state change handler. Every emission pushes the state to the adapter and
        // re-allows reloads on resume, then branches on running versus stopped and on whether this
        // activity started the connection.
        mainViewModel.isRunning.observe(this) { isRunning ->
            Utils.log("isRunning $isRunning, isVpnConnecting = $isVpnConnecting")

            adapter.isRunning = isRunning
            isTrustedForReloadServers = true
            if (isRunning) {
                if (isVpnConnecting) {
                    MmkvManager.saveVpnPermissionGranted()
                    // A normal connection schedules the worker with fromRate false; saveWorker
                    // does nothing while the six-hour rate worker is still enqueued.
                    saveWorker(false)
                    // The connecting look is kept while the interstitial loads or the extra ping
                    // runs; the ad or ping callbacks finish the flow later.
                    if (isAdRunning && isConnectingWithAds) {
                        isVpnConnecting = true
                        setConnecting()
                        Utils.log("isSmartLocation $isSmartLocation")

                        if (isSmartLocation) {
                            if (!adIsLoading && mInterstitialAd == null) {


                                val adUnitId = if (isActionChangeServer) {
                                    "${xrayStorage.decodeString("MIFA_KEYS_UNIT_CHANGE")}"
                                } else {
                                    "${xrayStorage.decodeString("MIFA_KEYS_UNIT_AFTER_CONNECT")}"
                                }
                                adIsLoading = true
                                loadAd(true, "afterConnectAds", adUnitId)
                            } else {
                                showInterstitial("afterConnectAds")
                            }
                        } else {
                            // A directly chosen server is pinged first, and the after-connect ad
                            // is then handled by the updateTestResultActionForDev observer.
                            isServerHasPing()
                        }
                    } else {
                        // Without ads, or when this start did not ask for them, the flow ends here
                        // with the optional toast and the connected UI.
                        showConnectionCharged()
                        switchUIVisibility()
                    }
                } else switchUIVisibility()
            } else {
                // Runs on a stop from any cause, including a stop from the notification or the
                // service. It resets both status lines and the button tint to not-connected.
                switchUIVisibility()
                binding.btnConnect.iconTint = ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.colorAccent))
                binding.textConnectionStatus.text = getString(R.string.not_connected)
                setTestState(getString(R.string.not_connected))
                binding.linGetPing.isFocusable = false

            }
        }



        // Called only after all observers are attached, so nothing the view model emits from the
        // broadcast arrives before a handler exists.
        mainViewModel.startListenBroadcast()
    }

    /**
     * In smart mode a dead server is treated as all servers blocked. In direct mode the user is
     * asked whether to switch to smart mode.
     */
    private fun showServerNotWorking() {

        if (isSmartLocation) {
            showServersIsBlocked()
        } else {
            MaterialAlertDialogBuilder(this).setTitle(getString(R.string.error)).setMessage(getString(R.string.serverNotWorking)).setPositiveButton(getString(R.string.yes)) { _: DialogInterface, _: Int ->
                isSmartLocation = true
                setActiveServer(0)
                Utils.stopVService(this)
                // Stops the service, then reconnects 500 ms later on the main thread, so the new
                // start does not overlap the stop just requested.
                Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    connectToBestServer(true, false)
                }
            }.setNegativeButton(getString(R.string.no)) { _: DialogInterface, _: Int ->
                showConnectionCharged()
                switchUIVisibility()
            }.setCancelable(true).show()
        }
    }

    /**
     * Shows a dialog only when the data SIM operator name contains "mci". For any other operator
     * this method shows nothing and changes nothing.
     */
    private fun showServersIsBlocked() {
        val operator = Operator.getDataSimOperator(this)
        val lowOperator = operator.lowercase(Locale.ROOT)
        var noDataAvailable = ""

        if (lowOperator.contains("mci")) {
            noDataAvailable = getString(R.string.hamrah)
        }

        if (lowOperator.contains("mci")) {

            MaterialAlertDialogBuilder(this).setTitle(noDataAvailable).setMessage(getString(R.string.hamrahMessage)).setPositiveButton(getString(R.string.ok)) { _: DialogInterface, _: Int ->
                switchUIVisibility()

            }.setCancelable(true).show()
        }
    }

    /**
     * Schedules one delayed MyWork job under the unique name and tag myVWorkerXray, unless the
     * rate worker is already enqueued. The rate path uses a fixed delay of 360 minutes; the normal
     * path uses MIFA_KEYS_AD_TIME minutes, defaulting to 60.
     */
    private fun saveWorker(fromRate: Boolean) {
        Utils.log("fromRate = $fromRate")

        if (!isWorkScheduled()) {
            Utils.log("!isWorkScheduled()")
            // For example, fromRate false with no stored value gives a 60-minute delay, and
            // fromRate true gives 6 × 60 = 360 minutes.
            val time = if (fromRate) 6 * 60L else xrayStorage.decodeLong("MIFA_KEYS_AD_TIME", 60)
            try {
                (applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(1378)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Existing jobs under the tag are cancelled first, and the unique enqueue uses
            // REPLACE, so only one such job remains.
            WorkManager.getInstance(this).cancelAllWorkByTag("myVWorkerXray")
            val data = Data.Builder()
            data.putBoolean("fromRate", fromRate)

            // The rate worker gets a fixed id so isWorkScheduled can recognise it; normal workers
            // get a fresh random UUID on each call.
            val id = if (fromRate) {
                "8ee41c74-a265-4bfd-a675-d9dde16dc496"
            } else {
                UUID.randomUUID()
            }
            // id is either a String or a UUID, so it goes through toString and UUID.fromString to
            // give setId a single type.
            val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(MyWork::class.java).setInitialDelay(time, TimeUnit.MINUTES).addTag("myVWorkerXray").setId(UUID.fromString(id.toString())).build()
            WorkManager.getInstance(this).enqueueUniqueWork("myVWorkerXray", ExistingWorkPolicy.REPLACE, workRequest)

            if (fromRate) {
                Toast.makeText(applicationContext, "اتصال به مدت 6 ساعت شارژ شد.", Toast.LENGTH_LONG).show()
            }
        }
    }

    // True when any work tagged "myVWorkerXray" is the enqueued rate worker
    private fun isWorkScheduled(): Boolean {
        val workManager = WorkManager.getInstance(this)
        val statuses: ListenableFuture<List<WorkInfo>> = workManager.getWorkInfosByTag("myVWorkerXray")
        try {
            var running = false
            // get() blocks the calling thread until WorkManager answers, and this runs from
            // onResume and a LiveData observer on the main thread. Any enqueued rate worker in the
            // list makes the result true.
            val workInfoList: List<WorkInfo> = statuses.get()
            for (workInfo in workInfoList) {
                Utils.log("workInfo.outputData" + workInfo.outputData.getBoolean("fromRate", false))
                Utils.log("workInfo.state" + workInfo.state)
                Utils.log("workInfo.id" + workInfo.id)
                running = running || workInfo.state == WorkInfo.State.ENQUEUED && workInfo.id.toString() == "8ee41c74-a265-4bfd-a675-d9dde16dc496"
            }
            return running
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        // An interrupted or failed lookup counts as not scheduled, so saveWorker goes on to
        // enqueue.
        return false
    }

    /**
     * Shows the progress ring and the connecting text, and disables the ping row and the server
     * card.
     */
    fun setConnecting() {
        showCircle()
        binding.linGetPing.isFocusable = false
        binding.linGetPing.isClickable = false
        binding.linGetPing.isEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            binding.btnConnect.outlineAmbientShadowColor = (ContextCompat.getColor(applicationContext, R.color.connectingColor))
            binding.btnConnect.outlineSpotShadowColor = (ContextCompat.getColor(applicationContext, R.color.connectingColor))
        }
        binding.btnConnect.iconTint = ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R
                .color.connectingColor))
        binding.textConnectionStatus.text = getString(R.string.connecting)
        binding.textConnectionStatus2.text = getString(R.string.connecting)
        binding.cardServers.isEnabled = false
        binding.cardServers.isClickable = false
        // The connect button stays enabled so the user can tap it again to cancel while
        // isVpnConnecting is true.
        binding.btnConnect.isEnabled = true
        binding.btnConnect.isClickable = true
    }

    /**
     * Pings only the current server with the label "dev".
     */
    private fun isServerHasPing() {
        mainViewModel.testCurrentServerRealPing("dev")
    }


    /**
     * On the IO dispatcher, copies geosite.dat and geoip.dat from the APK assets to the user asset
     * folder when they are missing there. Existing files are never overwritten, and the first
     * exception ends the copy and is logged.
     */
    private fun copyAssets() {
        val extFolder = Utils.userAssetPath(this)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val geo = arrayOf("geosite.dat", "geoip.dat")
                assets.list("")
                    ?.filter { geo.contains(it) }
                    ?.filter { !File(extFolder, it).exists() }
                    ?.forEach {
                        val target = File(extFolder, it)
                        assets.open(it).use { input ->
                            FileOutputStream(target).use { output ->
                                input.copyTo(output)
                            }
                        }
                        Log.i("com.alrevex.enter", "Copied from apk assets folder to ${target.absolutePath}")
                    }
            } catch (e: Exception) {
                Log.e("com.alrevex.enter", "asset copy failed", e)
            }
        }
    }

    /**
     * Runs the legacy config migration off the main thread. Only a true result reloads the server
     * list, on the main dispatcher; null or false does nothing.
     */
    private fun migrateLegacy() {
        lifecycleScope.launch(Dispatchers.IO) {
            val result = AngConfigManager.migrateLegacyConfig(this@MainActivity2)
            if (result != null) {
                launch(Dispatchers.Main) {
                    if (result) {
                        mainViewModel.reloadServerList()
                    }
                }
            }
        }
    }


    /**
     * Writes only the second status line; the first line is set by the connect and disconnect
     * state methods.
     */
    fun setTestState(content: String?) {
        binding.textConnectionStatus2.text = content
    }

    /**
     * Ends any connecting or disconnecting phase. It clears isVpnConnecting, draws the connected
     * or not-connected look from isRunning, and re-enables the connect button and the server card
     * in both cases.
     */
    fun switchUIVisibility() {
        hideCircle()
        isVpnConnecting = false
        if (mainViewModel.isRunning.value == true) {
            binding.textConnectionStatus2.text = getString(R.string.connected)
            binding.btnConnect.iconTint = ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.colorSelected))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                binding.btnConnect.outlineAmbientShadowColor = (ContextCompat.getColor(applicationContext, R.color.colorSelected))
                binding.btnConnect.outlineSpotShadowColor = (ContextCompat.getColor(applicationContext, R.color.colorSelected))
            }
            binding.textConnectionStatus.text = getString(R.string.connected)

            binding.linGetPing.isEnabled = true
            binding.linGetPing.isClickable = true
            binding.linGetPing.isFocusable = true
        } else {
            binding.linGetPing.isEnabled = false
            binding.linGetPing.isClickable = false
            binding.linGetPing.isFocusable = false

            binding.textConnectionStatus2.text = getString(R.string.not_connected)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                binding.btnConnect.outlineAmbientShadowColor = (ContextCompat.getColor(applicationContext, R.color.colorAccent))
                binding.btnConnect.outlineSpotShadowColor = (ContextCompat.getColor(applicationContext, R.color.colorAccent))
            }
            binding.btnConnect.iconTint = ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.colorAccent))
            binding.textConnectionStatus.text = getString(R.string.not_connected)
        }
        binding.btnConnect.isEnabled = true
        binding.btnConnect.isClickable = true


        binding.cardServers.isEnabled = true
        binding.cardServers.isClickable = true

    }

    /**
     * Shows the toast only when the screen was not opened from the disconnect notification and the
     * current start asked for ads.
     */
    private fun showConnectionCharged() {
        if (!isOpenFromNotification) {
            if (isConnectingWithAds) {
                val toast = Toast.makeText(applicationContext, getString(R.string.connection_charged), Toast.LENGTH_LONG)
                toast.show()
            }
        }
    }

    /**
     * With ads off, it finishes the after-connect flow at once. With a cached ad it shows it when
     * showAd is true. Otherwise it asks InterstitialAdMe to load one, which answers through
     * onAdLoaded or onLoadError with the same adType.
     */
    private fun loadAd(showAd: Boolean, adType: String, adUnitId: String) {
        if (!isAdRunning) {
            showConnectionCharged()
            switchUIVisibility()
            return
        }
        val ad = mInterstitialAd

        if (ad != null) {
            if (showAd) {
                showInterstitial(adType)
            }
        } else {
            InterstitialAdMe.loadAds(adType, this, this, adUnitId)
        }
    }

    /**
     * Set from startV2Ray's showAdIfNeeded; it decides whether the after-connect flow loads an ad
     * and whether the charged toast appears.
     */
    private var isConnectingWithAds = false
    /**
     * Shows the cached interstitial. The callbacks either stop the service ("disconnectAds") or
     * run the rate check, the toast and the UI reset ("afterConnectAds"). With no cached ad, only
     * the toast and UI reset run.
     */
    private fun showInterstitial(adType: String) {

        if (!isAdRunning) {
            showConnectionCharged()
            switchUIVisibility()
            return
        }

        val ad = mInterstitialAd
        if (ad != null) {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {

                    // Clearing the cache first means the next connect or disconnect must load a
                    // new ad.
                    mInterstitialAd = null
                    if (adType == "disconnectAds") {
                        Utils.stopVService(this@MainActivity2)
                        hideCircle()
                        binding.btnConnect.isEnabled = true
                        binding.btnConnect.isClickable = true
                        binding.cardServers.isEnabled = true
                        binding.cardServers.isClickable = true
                    } else if (adType == "afterConnectAds") {
                        checkRate()
                        showConnectionCharged()
                        switchUIVisibility()
                    }

                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) { // Called when ad fails to show.

                    mInterstitialAd = null
                    if (adType == "disconnectAds") {
                        Utils.stopVService(this@MainActivity2)
                        hideCircle()
                        binding.btnConnect.isEnabled = true
                        binding.btnConnect.isClickable = true

                        binding.cardServers.isEnabled = true
                        binding.cardServers.isClickable = true
                    } else if (adType == "afterConnectAds") {
                        checkRate()
                        showConnectionCharged()
                        switchUIVisibility()
                    }

                }

                override fun onAdImpression() {

                }

                override fun onAdShowedFullScreenContent() {

                }

                override fun onAdClicked() {

                }
            }
            mInterstitialAd?.show(this)
        } else {
            showConnectionCharged()
            switchUIVisibility()
        }
    }

    /**
     * Offers the RateSheet from the second launch on, only when Utils.isIranUser accepts the data
     * SIM operator and the "rated" flag is still false.
     */
    private fun checkRate() {
        if (com.alrevex.enter.ui.meet.Utils.appRun(applicationContext).getInt("appRun", 0) > 1) {
            val operator = Operator.getDataSimOperator(this)
            val lowOperator = operator.lowercase(Locale.ROOT)
            if (Utils.isIranUser(lowOperator)) {
                if (!com.alrevex.enter.ui.meet.Utils.appRun(applicationContext).getBoolean("rated", false)) {
                    val rateSheet = RateSheet()
                    rateSheet.show(this.supportFragmentManager, "AllBottomSh")
                }
            }
        }
    }

    /**
     * Records whether this start should show ads, then starts the service for the server whose
     * guid is stored under SELECTED_SERVER.
     */
    fun startV2Ray(showAdIfNeeded: Boolean) {
        setConnecting()

        isConnectingWithAds = showAdIfNeeded
        val guid = mainStorage.decodeString("SELECTED_SERVER")
        // With no stored guid the service is not started, and the connecting UI set just above is
        // left as it is.
        if (guid.isNullOrEmpty()) return
        V2RayServiceManager.startV2Ray(this, "usr")
    }

    fun showCircle() {
        binding.progressConnection.show()
        binding.progressConnection.visibility = View.VISIBLE
        binding.btnConnect.iconTint = ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.connectingColor))
    }

    /**
     * Hides the progress ring only when it is currently shown.
     */
    fun hideCircle() {
        if (binding.progressConnection.isShown) {
            binding.progressConnection.hide()
        }

    }

    /**
     * Reloads the server list only once isRunning has emitted since the last connect attempt. When
     * the public flag isFromGooglePlay is set, each resume schedules the six-hour rate worker,
     * which saveWorker skips if it is already enqueued.
     */
    override fun onResume() {
        super.onResume()

        if (isTrustedForReloadServers) {
            mainViewModel.reloadServerList()
        }
        if (isFromGooglePlay) {
            saveWorker(true)
        }
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {


        when (item.itemId) {

            R.id.share_vpn -> {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName)
                startActivity(
                    Intent.createChooser(shareIntent, "Send To")
                )
            }

            R.id.tel_channel -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://telegram.me/example_channel")
                startActivity(intent)
            }

            // Tries the Play Store app first by package name. If no activity handles that, it
            // falls back to any app that can open the store URL.
            R.id.rate_app, R.id.update_app -> {

                val url = "https://play.google.com/store/apps/details?id=$packageName"
                val viewIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))

                try {
                    startActivity(Intent(viewIntent).setPackage("com.android.vending"))
                } catch (e: android.content.ActivityNotFoundException) {
                    startActivity(viewIntent)
                }

            }

            R.id.privacy -> {
                val privacyIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://sites.google.com/view/example-app/home")
                )
                startActivity(privacyIntent)
            }
        }
        // Returns true for every item, including ids not listed above.
        return true
    }

    /**
     * Caches the loaded ad, clears the loading flag, and shows the ad right away for the same
     * adType.
     */
    override fun onAdLoaded(interstitialAd: InterstitialAd, adType: String) {
        this.mInterstitialAd = interstitialAd
        adIsLoading = false
        showInterstitial(adType)
    }

    /**
     * A failed load ends the flow as if no ad existed: after connect, the toast and the UI reset;
     * on disconnect, the service stops and the controls are unlocked.
     */
    override fun onLoadError(adType: String) {
        mInterstitialAd = null
        adIsLoading = false
        if (adType == "afterConnectAds") {
            showConnectionCharged()
            switchUIVisibility()
        } else if (adType == "disconnectAds") {
            Utils.stopVService(this)
            hideCircle()
            binding.btnConnect.isEnabled = true
            binding.btnConnect.isClickable = true
            binding.cardServers.isEnabled = true
            binding.cardServers.isClickable = true
        }
    }


    /**
     * Builds a fresh ad view for each loaded native ad and replaces whatever the ad frame held
     * before.
     */
    override fun onNativeAdLoaded(ad: NativeAd) {
        val adBinding = AdUnifiedBinding.inflate(layoutInflater)
        NativeAdMe.populateNativeAdView(ad, adBinding)
        binding.adFrame.removeAllViews()
        binding.adFrame.addView(adBinding.root)
        binding.adFrame.setBackgroundColor(SurfaceColors.SURFACE_4.getColor(this))

    }

    /**
     * With no native ad shown, the navigation bar returns to the plain SURFACE_0 colour.
     */
    override fun onNativeAdFailedToLoad(adError: LoadAdError) {
        window.navigationBarColor = SurfaceColors.SURFACE_0.getColor(this)
    }


    /**
     * Unregisters the close receiver and releases the native ad before super.onDestroy, and clears
     * the process-wide running flag.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMsgReceiver)
        isActivityIsRunning = false
        NativeAdMe.destroyNativeAd()
        super.onDestroy()
    }

    /**
     * isActivityIsRunning lives in the companion, so code outside this class can read it without
     * holding an instance.
     */
    companion object {
        var isActivityIsRunning = false
    }

    /**
     * Prepares the sheet inside slideSheetBah, which sets sideSheetBehavior, and attaches the
     * state callback to it.
     */
    private fun showSlide() {
        val slideSheet = binding.slideSheetBah

        setSideSheetCallback(setUpSideSheet(slideSheet, R.id.vertically_scrolling_side_sheet_container, R.id.close_icon_button))

    }

    /**
     * SideSheetBehavior.from returns the behavior already attached to the container, so the
     * callback goes to the same instance stored in sideSheetBehavior.
     */
    private fun setSideSheetCallback(sideSheet: View) {
        val sheetBehavior = SideSheetBehavior.from<View>(sideSheet)

        sheetBehavior.addCallback(createSideSheetCallback())
    }

    /**
     * Keeps the bar colours in step with the sheet. Reaching the hidden state by any route,
     * including a drag, cancels the ping test.
     */
    private fun createSideSheetCallback(): SideSheetCallback {
        return object : SideSheetCallback() {
            override fun onStateChanged(sideSheet: View, newState: Int) {
                when (newState) {
                    SideSheetBehavior.STATE_EXPANDED -> { // Handle expanded state

                        window.statusBarColor = SurfaceColors.SURFACE_4.getColor(this@MainActivity2)
                        window.navigationBarColor = SurfaceColors.SURFACE_4.getColor(this@MainActivity2)
                    }

                    SideSheetBehavior.STATE_HIDDEN -> { // Handle hidden state
                        window.statusBarColor = SurfaceColors.SURFACE_0.getColor(this@MainActivity2)
                        if (!isAdRunning) {
                            window.navigationBarColor = SurfaceColors.SURFACE_0.getColor(this@MainActivity2)
                        }
                        mainViewModel.cancelPingTest()

                    }
                }
            }

            override fun onSlide(sideSheet: View, slideOffset: Float) {


            }
        }
    }

    /**
     * Styles the sheet container, binds the server list, and wires the server card, the close
     * button and the sheet background tap to open or close it. It returns the container so
     * showSlide can attach the state callback.
     */
    private fun setUpSideSheet(view: View, sideSheetContainerId: Int, closeIconButtonId: Int): View {
        val sideSheet = view.findViewById<View>(sideSheetContainerId)


        val layoutDirection = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. In LTR the two left corners get 32 px; in RTL the two right corners
        // get 32 px.
        val radii = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) floatArrayOf(0f, 0f, 32f, 32f, 32f, 32f, 0f, 0f) else floatArrayOf(32f, 32f, 0f, 0f, 0f, 0f, 32f, 32f)
        val shapeDrawable = ShapeDrawable(RoundRectShape(radii, null, null))
        shapeDrawable.paint.color = SurfaceColors.SURFACE_4.getColor(this)
        sideSheet.background = shapeDrawable
        // This assignment is what makes the lateinit sideSheetBehavior usable by the back handler
        // and the click handlers.
        sideSheetBehavior = SideSheetBehavior.from(sideSheet)
        // Tapping the sheet's host hides it with true, which also cancels the ping test.
        binding.slideSheetBah.setOnClickListener { hideSideSheet(sideSheetBehavior, true) }
        val card = findViewById<MaterialCardView>(R.id.card)
        card.setCardBackgroundColor(SurfaceColors.SURFACE_4.getColor(this))
        val sideRecyclerView: RecyclerView = view.findViewById(R.id.sideRecyclerView)
        sideRecyclerView.setHasFixedSize(true)
        // The list is forced to left-to-right, so its order does not flip under RTL locales.
        sideRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        val layoutManager = CustomGridLayoutManager(this)
        layoutManager.setScrollEnabled(true)
        sideRecyclerView.setLayoutManager(layoutManager)
        sideRecyclerView.setAdapter(adapter)

        // The server card toggles the sheet: expanded closes it (cancelling the ping), and any
        // other state opens it.
        binding.cardServers.setOnClickListener {
            if (sideSheetBehavior.state == SideSheetBehavior.STATE_EXPANDED) {
                hideSideSheet(sideSheetBehavior, true)
            } else {
                showSideSheet(sideSheetBehavior)
            }
        }
        sideSheet.findViewById<View>(closeIconButtonId).setOnClickListener {
            hideSideSheet(sideSheetBehavior, true)
        }
        // The sheet is pinned to the END edge only when its parent is a CoordinatorLayout; any
        // other layout params are left unchanged.
        val layoutParams = sideSheet.getLayoutParams()
        if (layoutParams is CoordinatorLayout.LayoutParams) {
            layoutParams.gravity = Gravity.END
            sideSheet.requestLayout()
        }

        return sideSheet
    }

    /**
     * Expands the sheet, switches both bars to SURFACE_4, and, only if the network is available,
     * starts a display ping of all servers 500 ms later on the main looper.
     */
    private fun showSideSheet(sheetBehavior: SideSheetBehavior<View>) {
        sheetBehavior.expand()
        window.statusBarColor = SurfaceColors.SURFACE_4.getColor(this)
        window.navigationBarColor = SurfaceColors.SURFACE_4.getColor(this)
        if (Utils.isNetworkAvailable(this)) {

            Handler(mainLooper).postDelayed({
                mainViewModel.testAllRealPing(Utils.checkVPNStatus(this), false)
            }, 500)
        }

    }

    /**
     * Public entry that uses the stored sideSheetBehavior; it can only be called after onCreate
     * has run showSlide.
     */
    fun hideSideSheet(fromSideSheet: Boolean) {
        hideSideSheet(sideSheetBehavior, fromSideSheet)
    }

    /**
     * The status bar always returns to SURFACE_0. The navigation bar does so only with ads off,
     * where no native ad frame sits behind it. The ping test is cancelled only when
     * isFromSideSheet is true.
     */
    private fun hideSideSheet(sheetBehavior: SideSheetBehavior<View>, isFromSideSheet: Boolean) {
        sheetBehavior.hide()
        window.statusBarColor = SurfaceColors.SURFACE_0.getColor(this)
        if (!isAdRunning) {
            window.navigationBarColor = SurfaceColors.SURFACE_0.getColor(this)
        }
        if (isFromSideSheet) {
            mainViewModel.cancelPingTest()
        }

    }

    /**
     * Layout inflated into slideSheetBah by onCreate; it must contain every id that setUpSideSheet
     * looks up.
     */
    protected val sideSheetsContent: Int
        get() = R.layout.servers_side
}
