/*
 * Hosts the whole UI in one activity: a Compose root reads the view model's UiState and shows
 * either a full-screen stage (splash, onboarding, login, consent, trial, failure) or the tabbed
 * main shell. The activity also exposes helpers that need an Activity, such as opening links or
 * VPN settings, copying text and starting the connection engine. Starting a connection goes
 * through prepareConnection. When the system asks for VPN consent, the config and options wait in
 * pendingConfig, are saved and restored across recreation, and reach startEngine only if consent
 * returns RESULT_OK. Launch intents carrying EXTRA_CONNECT become a connect request both in
 * onCreate and in onNewIntent.
 */
package com.pelbeto.app.client

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.pelbeto.app.client.data.InstalledApps
import com.pelbeto.app.client.data.ServiceConnectionEngine
import com.pelbeto.app.client.data.ThemeMode
import com.pelbeto.app.client.ui.AppViewModel
import com.pelbeto.app.client.ui.AppsScreen
import com.pelbeto.app.client.ui.DevicesScreen
import com.pelbeto.app.client.ui.FailureScreen
import com.pelbeto.app.client.ui.HomeScreen
import com.pelbeto.app.client.ui.LegalScreen
import com.pelbeto.app.client.ui.LoginScreen
import com.pelbeto.app.client.ui.NookatTheme
import com.pelbeto.app.client.ui.OnboardingScreen
import com.pelbeto.app.client.ui.PaymentsScreen
import com.pelbeto.app.client.ui.PlansScreen
import com.pelbeto.app.client.ui.ProfileScreen
import com.pelbeto.app.client.ui.SettingsScreen
import com.pelbeto.app.client.ui.SplashScreen
import com.pelbeto.app.client.ui.Stage
import com.pelbeto.app.client.ui.Tab
import com.pelbeto.app.client.ui.TrialScreen
import com.pelbeto.app.client.ui.UiState
import com.pelbeto.app.engine.EngineOptions
import org.json.JSONObject

/**
 * Single-activity shell. A pending connection is honoured when the user returns from
 * the system VPN consent screen.
 */
class AppActivity : ComponentActivity() {

    /**
     * Config and options waiting on the VPN consent screen. Set only in prepareConnection just
     * before the consent intent is launched, and read back in the result callback and in
     * onSaveInstanceState.
     */
    private var pendingConfig: Pair<String, EngineOptions>? = null
    /**
     * Lazy, so applicationContext is read on first use rather than while the activity object is
     * still being constructed.
     */
    private val engine by lazy { ServiceConnectionEngine.get(applicationContext) }
    private val installedApps by lazy { InstalledApps(applicationContext) }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val connectionPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val pending = pendingConfig
        // Cleared before branching, so a pending config is used at most once whether consent was
        // granted or refused.
        pendingConfig = null
        // A granted result with no pending config still shows the message. The config survives a
        // recreation while the consent screen is open through the saved instance state.
        if (result.resultCode == RESULT_OK && pending != null) {
            startEngine(pending.first, pending.second)
        } else {
            viewModel.showMessage("Без разрешения Android подключение не включится.")
        }
    }

    /**
     * The result is ignored; the engine has already been started by then, so refusing
     * notifications does not undo the connection.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Created on first access, which is the handleConnectRequest call in onCreate, before
     * setContent.
     */
    internal val viewModel: AppViewModel by viewModels { AppViewModelFactory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the pending config only when a config string was saved. The options key may be
        // absent, and then fromJson is passed null.
        savedInstanceState?.getString(PENDING_CONFIG)?.let { config ->
            val options = savedInstanceState.getString(PENDING_OPTIONS)?.let(::JSONObject)
            pendingConfig = config to EngineOptions.fromJson(options)
        }
        enableEdgeToEdge()
        // Covers a cold start from a connect intent; onNewIntent covers the case where the
        // activity is already running.
        handleConnectRequest(intent)

        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            // Example: with ThemeMode.SYSTEM and the device in dark mode, dark is true. LIGHT and
            // DARK ignore the device setting.
            val dark = when (state.prefs.theme) {
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            NookatTheme(dark) {
                val nav = rememberNavController()
                // Keyed on Unit, so events are collected once for the life of this composition
                // and always drive the same remembered nav controller.
                LaunchedEffect(Unit) { collectEvents(nav) }
                AppRoot(state = state, nav = nav)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes both keys only while a connection is waiting on consent. The options go out as a
        // JSON string and are parsed back with JSONObject in onCreate.
        pendingConfig?.let { (config, options) ->
            outState.putString(PENDING_CONFIG, config)
            outState.putString(PENDING_OPTIONS, options.toJson().toString())
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleConnectRequest(intent)
    }

    /** Handles a launch intent asking to connect; the extra is consumed so it fires once. */
    private fun handleConnectRequest(intent: Intent?) {
        // A null intent or a missing extra falls back to false, so nothing happens.
        if (intent?.getBooleanExtra(EXTRA_CONNECT, false) == true) {
            // Removing the extra means a later pass over the same Intent object no longer asks to
            // connect.
            intent.removeExtra(EXTRA_CONNECT)
            viewModel.requestConnect()
        }
    }

    /** Deep-link into system Settings where the user can enable Always-on VPN + Block without VPN. */
    internal fun openLeakSettings() {
        // runCatching catches the failure to start the settings screen, for example when no
        // activity handles ACTION_VPN_SETTINGS. The toast then gives the manual path through
        // Settings instead of the in-screen instructions.
        val message = runCatching { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
            .fold(
                onSuccess = { "Выберите NOOKAT, включите постоянное подключение и блокировку без него." },
                onFailure = { "Откройте настройки Android → Сеть → Дополнительно." },
            )
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume: the first one after onCreate, and each return from another screen
        // such as the consent dialog or a browser.
        viewModel.resumeLogin()
        viewModel.loadAccountIfSignedIn()
    }

    internal fun open(url: String) {
        // Any failure to start a viewer for the URL, including an unparsable link or no handling
        // app, shows the same toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure {
                Toast.makeText(this, "Не удалось открыть ссылку. Установите Telegram.", Toast.LENGTH_LONG).show()
            }
    }

    internal fun prepareConnection(config: String, options: EngineOptions) {
        // VpnService.prepare returns null when this app already holds VPN consent, so the engine
        // starts immediately. Otherwise it returns the intent for the system consent dialog.
        val consent = VpnService.prepare(this)
        if (consent == null) {
            startEngine(config, options)
            return
        }
        // Stored before launching, so both the result callback and onSaveInstanceState can find
        // it.
        pendingConfig = config to options
        connectionPermission.launch(consent)
    }

    private fun startEngine(config: String, options: EngineOptions) {
        engine.start(config, options)
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU). On older
        // versions this check is skipped, and the request never blocks engine.start, which has
        // already run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    internal fun copyDetails(text: String) {
        // The first argument of newPlainText is the clip's label; the text itself is the details
        // passed in.
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("NOOKAT", text))
        Toast.makeText(this, "Скопировано. Отправьте это в поддержку.", Toast.LENGTH_SHORT).show()
    }

    @Composable
    private fun AppRoot(state: UiState, nav: NavHostController) {
        // Only the MAIN stage uses the nav controller. Every other stage replaces the whole
        // screen, with no bottom bar.
        when (state.stage) {
            Stage.LOADING -> SplashScreen()
            Stage.ONBOARDING -> OnboardingScreen(onDone = viewModel::finishOnboarding)
            Stage.LOGIN -> LoginScreen(
                state = state,
                onLogin = viewModel::startLogin,
                onCancel = viewModel::cancelLogin,
                onDismiss = viewModel::dismissMessage,
            )

            Stage.CONSENT -> LegalScreen(
                busy = state.busy,
                message = state.message,
                onAccept = viewModel::acceptTerms,
                onDecline = ::finishAffinity,
            )
            Stage.TRIAL -> TrialScreen(state, viewModel::startTrial, viewModel::skipTrial)
            Stage.FAILURE -> FailureScreen(state.failure, viewModel::boot)
            Stage.MAIN -> MainShell(state, nav)
        }
    }

    @Composable
    private fun MainShell(state: UiState, nav: NavHostController) {
        // Before the NavHost has set its graph there is no back stack entry, so the route falls
        // back to the Home tab.
        val entry by nav.currentBackStackEntryAsState()
        val route = entry?.destination?.route ?: Tab.HOME.route

        Scaffold(
            bottomBar = {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                ) {
                    Tab.entries.forEach { tab ->
                        // The apps screen is reached from Settings; keep that tab lit
                        // while it is open.
                        val selected = route == tab.route || (tab == Tab.SETTINGS && route == APPS)
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                nav.navigate(tab.route) {
                                    // Popping to Home keeps the stack at Home plus at most one
                                    // tab. launchSingleTop stops a tap on the current tab from
                                    // stacking a second copy. Example: Home → Settings → apps,
                                    // then a tap on Profile leaves Home → Profile.
                                    popUpTo(Tab.HOME.route); launchSingleTop = true
                                }
                            },
                            icon = { Icon(tab.icon, null) },
                            label = { Text(tab.title) },
                        )
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            NavHost(
                navController = nav, startDestination = Tab.HOME.route,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                composable(Tab.HOME.route) {
                    HomeScreen(
                        state = state,
                        onToggle = viewModel::toggleConnection,
                        onOpenPlans = { nav.navigate(Tab.PLANS.route) },
                        onCopyDetails = ::copyDetails,
                        onDismiss = viewModel::dismissMessage,
                    )
                }
                composable(Tab.SETTINGS.route) {
                    SettingsScreen(
                        prefs = state.prefs,
                        appVersion = appVersion(),
                        onPrefs = viewModel::updatePrefs,
                        onOpenAppSetup = { nav.navigate(APPS) },
                        onOpenLeakSettings = viewModel::openLeakSettings,
                    )
                }
                composable(APPS) {
                    AppsScreen(
                        state = state,
                        loadIcon = { installedApps.icon(it, ICON_PX) },
                        onLoad = viewModel::loadApps,
                        onPrefs = viewModel::updatePrefs,
                    )
                }
                composable(Tab.PLANS.route) {
                    PlansScreen(state, onStartTrial = viewModel::startTrial, onOpenUrl = viewModel::openUrl)
                }
                composable(Tab.PROFILE.route) {
                    ProfileScreen(
                        state = state,
                        onLogin = viewModel::startLogin,
                        onCancelLogin = viewModel::cancelLogin,
                        onOpenDevices = { nav.navigate(DEVICES) },
                        onOpenPayments = { nav.navigate(PAYMENTS) },
                        onOpenUrl = viewModel::openUrl,
                        onLogout = viewModel::logout,
                        onDismiss = viewModel::dismissMessage,
                    )
                }
                composable(DEVICES) {
                    // Revokes the device by the id of the item the screen passes back.
                    DevicesScreen(state) { viewModel.revokeDevice(it.id) }
                }
                composable(PAYMENTS) { PaymentsScreen(state.payments) }
            }
        }
    }

    /**
     * versionName may be null, and getPackageInfo can throw; either case yields an empty string.
     */
    private fun appVersion(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull().orEmpty()

    companion object {
        // Internal, so code elsewhere in the module can use this route. The other route names stay
        // private to this file.
        internal const val DEVICES = "devices"
        private const val PAYMENTS = "payments"
        private const val APPS = "apps"
        // Bundle keys used only by onSaveInstanceState and onCreate to carry pendingConfig across
        // recreation.
        private const val PENDING_CONFIG = "pending_config"
        private const val PENDING_OPTIONS = "pending_options"

        /** Size, in pixels, at which app icons are loaded for the app list. */
        private const val ICON_PX = 96

        /** Intent extra asking the activity to connect. */
        const val EXTRA_CONNECT = "connect"

        internal const val API_URL = "https://203.0.113.10:9443/api/app/v1"
    }
}
