/*
 * Coordinates one screen's state for the VPN client: it picks the starting stage, runs guest
 * start, bot login with PKCE polling, account loading, consent, trial, connection requests,
 * preferences and device management. Every result is written into a single MutableStateFlow of
 * UiState through copy updates. One-off actions for the screen go through a buffered channel:
 * opening links, starting the tunnel with a config, showing the device list. Engine state and
 * stored prefs are passed to collector objects launched in init before boot runs. Session errors
 * from any path end in handleFailure, which drops back to the login stage.
 */
package com.pelbeto.app.client.ui

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelbeto.app.client.data.Account
import com.pelbeto.app.client.data.ApiClient
import com.pelbeto.app.client.data.ApiException
import com.pelbeto.app.client.data.ClientPrefs
import com.pelbeto.app.client.data.ConnectionEngine
import com.pelbeto.app.client.data.InstalledApps
import com.pelbeto.app.client.data.PendingLoginStore
import com.pelbeto.app.client.data.Phase
import com.pelbeto.app.client.data.Pkce
import com.pelbeto.app.client.data.SettingsStore
import com.pelbeto.app.engine.EngineOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Одно состояние экрана и вся координация: вход, гостевой режим, пробный
 * период, подключение, лимит устройств, автоподключение.
 *
 * Запуск соединения выполняет экран: он слушает [events] и получает
 * событие с готовой конфигурацией.
 */
class AppViewModel(
    private val api: ApiClient,
    private val settings: SettingsStore,
    private val pendingLogin: PendingLoginStore,
    private val engine: ConnectionEngine,
    private val installedApps: InstalledApps? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    /**
     * The same flow object as _state, visible within the module, so writes through it show up in
     * state.
     */
    internal val mutableState: MutableStateFlow<UiState> = _state

    /**
     * With a buffered channel, send suspends only when the buffer is full. Events sent while
     * nobody collects wait there, and receiveAsFlow hands each event to just one collector.
     */
    private val eventChannel = Channel<AppEvent>(Channel.BUFFERED)
    val events: Flow<AppEvent> = eventChannel.receiveAsFlow()

    /**
     * The running login poll; pollLogin cancels it before starting another, so at most one poll
     * loop is active.
     */
    private var polling: Job? = null
    /**
     * Auto-connect from prefs fires at most once per ViewModel; logout does not reset this flag.
     */
    private var autoConnectTried = false
    /**
     * An explicit connect request kept until tryAutoConnect finds a loaded account on MAIN with
     * access.
     */
    private var connectRequested = false

    init {
        viewModelScope.launch {
            // Both collectors are launched before boot, and all of them run on viewModelScope, so
            // they stop when the ViewModel is cleared.
            engine.state.collect(ConnectionStateCollector(this@AppViewModel))
        }
        viewModelScope.launch {
            settings.prefs.collect(PrefsCollector(this@AppViewModel))
        }
        boot()
    }

    // --- запуск и сессия ---

    /** Определяет, на каком экране начать: согласие, знакомство, вход, гостевой режим или главная. */
    fun boot() {
        viewModelScope.launch {
            // Checks run in this order, so a device that has accepted the legal text but not
            // finished onboarding goes to ONBOARDING even if it has a session.
            when {
                !settings.legalAccepted(LEGAL_VERSION) -> show(Stage.CONSENT)
                !settings.onboardingDone() -> show(Stage.ONBOARDING)
                api.hasSession() -> loadAccount()
                pendingLogin.read() != null -> {
                    show(Stage.LOGIN)
                    // Shows LOGIN and resumes polling the saved challenge instead of starting a
                    // new guest session.
                    resumeLogin()
                }
                else -> startGuest()
            }
        }
    }

    /** Гостевой доступ для тех, у кого ещё нет сессии. */
    private suspend fun startGuest() {
        show(Stage.LOADING)
        try {
            // The hardware key is read on the IO dispatcher; the other identifiers are read in
            // place.
            val hardwareKey = withContext(Dispatchers.IO) { settings.hardwareKey() }
            api.startGuest(
                legalVersion = LEGAL_VERSION,
                deviceKey = settings.deviceKey(),
                installationId = settings.installationId(),
                deviceName = deviceName(),
                hardwareKey = hardwareKey,
            )
            // loadAccount launches its own coroutine, so this function returns before the account
            // arrives.
            loadAccount()
        } catch (e: ApiException) {
            // Refused guest codes send the user to login with the server message; any other API
            // code shows the failure screen. Exceptions other than ApiException are not caught
            // here.
            if (e.code in GUEST_REFUSED) {
                _state.update { it.copy(stage = Stage.LOGIN, message = e.message) }
            } else {
                _state.update { it.copy(stage = Stage.FAILURE, failure = e.message) }
            }
        }
    }

    fun finishOnboarding() {
        viewModelScope.launch {
            settings.finishOnboarding()
            // boot re-evaluates the whole decision chain now that onboarding is stored as done.
            boot()
        }
    }

    // --- вход ---

    /** Создаёт запрос на вход и открывает бота для подтверждения. */
    fun startLogin() {
        task {
            // The verifier is saved with the challenge id before the bot opens, so resumeLogin can
            // later pick up the same pair.
            val verifier = Pkce.verifier()
            val challenge = api.createChallenge(Pkce.challenge(verifier), deviceName())
            pendingLogin.save(challenge.id, verifier)
            _state.update { it.copy(waitingForTelegram = true) }
            eventChannel.send(AppEvent.OpenUrl(challenge.botUrl))
            // pollLogin launches its own job, so task clears busy right after the poll starts, not
            // when login ends.
            pollLogin(challenge.id, verifier, challenge.pollInterval)
        }
    }

    /** Возобновляет проверку сохранённого входа. Безопасно вызывать повторно. */
    fun resumeLogin() {
        // The pair holds the request id first and the verifier second. The early returns when
        // nothing is saved or a poll is active make repeat calls harmless.
        val pending = pendingLogin.read() ?: return
        if (polling?.isActive == true) return
        _state.update { it.copy(waitingForTelegram = true) }
        // The server's poll interval is not stored, so resumed polls use the default of 3 seconds.
        pollLogin(pending.first, pending.second, DEFAULT_POLL_SECONDS)
    }

    fun cancelLogin() {
        polling?.cancel()
        pendingLogin.clear()
        _state.update { it.copy(waitingForTelegram = false) }
    }

    private fun pollLogin(request: String, verifier: String, interval: Int) {
        polling?.cancel()
        polling = viewModelScope.launch {
            // MAX_POLLS attempts with an interval of 3 seconds give 110 × 3 = 330 seconds, about
            // five and a half minutes, plus request time. A false exchange result just waits for
            // the next attempt.
            repeat(MAX_POLLS) {
                try {
                    if (api.exchangeChallenge(request, verifier)) {
                        pendingLogin.clear()
                        _state.update { it.copy(waitingForTelegram = false) }
                        loadAccount()
                        return@launch
                    }
                } catch (e: ApiException) {
                    // Any code other than network ends the wait and discards the pending login.
                    if (e.code != "network") {
                        pendingLogin.clear()
                        _state.update { it.copy(waitingForTelegram = false, message = e.message) }
                        return@launch
                    }
                    // Временная ошибка сети не должна обрывать ожидание подтверждения в боте.
                }
                delay(interval * 1000L)
            }
            // Reached only after every attempt has returned false or failed on the network.
            pendingLogin.clear()
            _state.update {
                it.copy(waitingForTelegram = false, message = "Время подтверждения истекло. Попробуйте снова.")
            }
        }
    }

    /** Обновляет аккаунт, если открыт главный экран. */
    fun loadAccountIfSignedIn() {
        if (state.value.stage == Stage.MAIN) loadAccount()
    }

    /**
     * Each call starts a separate coroutine. The stage comes from the account and the old failure
     * text is cleared, so tryAutoConnect already sees the new stage and account.
     */
    fun loadAccount() {
        viewModelScope.launch {
            try {
                val account = api.me()
                _state.update {
                    it.copy(account = account, stage = account.stageFor(), failure = "")
                }
                tryAutoConnect()
                loadDetails()
            } catch (e: ApiException) {
                handleFailure(e)
            }
        }
    }

    /**
     * Inside this extension, state resolves to the Account's own member, not the ViewModel's flow.
     * Consent wins over the trial, and the trial is offered only to accounts without access.
     */
    private fun Account.stageFor(): Stage = when {
        consentRequired -> Stage.CONSENT
        trialAvailable && !state.hasAccess -> Stage.TRIAL
        else -> Stage.MAIN
    }

    private suspend fun loadDetails() {
        // The requests run one after another, and each failure is ignored, leaving the previous
        // list in place.
        runCatching { api.plans() }.onSuccess { plans -> _state.update { it.copy(plans = plans) } }
        runCatching { api.servers() }.onSuccess { list ->
            _state.update { it.copy(servers = list) }
        }
        runCatching { api.payments() }.onSuccess { list ->
            _state.update { it.copy(payments = list) }
        }
        refreshDevices()
    }

    private suspend fun refreshDevices() {
        runCatching { api.devices(settings.installationId()) }.onSuccess { page ->
            _state.update { it.copy(devices = page.items, deviceLimit = page.limit) }
        }
    }

    // --- согласие и пробный период ---

    fun acceptTerms() {
        task {
            // The server is asked only when the account demands consent. The local acceptance is
            // always stored, unless that call throws first.
            if (_state.value.account?.consentRequired == true) api.acceptTerms(LEGAL_VERSION)
            settings.acceptLegal(LEGAL_VERSION)
            boot()
        }
    }

    fun startTrial() {
        task {
            api.startTrial()
            loadAccount()
        }
    }

    /**
     * Changes only the stage; nothing is sent to the server.
     */
    fun skipTrial() = show(Stage.MAIN)

    // --- VPN-соединение ---

    /** Один обработчик кнопки: подключить, если отключено, иначе разорвать. */
    fun toggleConnection() {
        when (_state.value.connection.phase) {
            // A tap during CONNECTING cancels the attempt instead of starting another.
            Phase.ON, Phase.CONNECTING -> engine.stop()
            Phase.OFF, Phase.FAILED -> connect()
        }
    }

    private fun connect() {
        // preparing blocks a second concurrent preparation.
        if (state.value.preparing) return
        viewModelScope.launch {
            _state.update { it.copy(preparing = true, message = "") }
            try {
                // The device is registered first, because the config request needs its id; the
                // device list is refreshed in between.
                val device = api.registerDevice(settings.installationId(), deviceName())
                refreshDevices()
                val config = api.config(device.id)
                // Engine options are taken from the prefs as they are at the moment of sending.
                eventChannel.send(AppEvent.StartConnection(config, state.value.prefs.engine))
            } catch (e: ApiException) {
                _state.update { it.copy(message = e.message) }
                // When the device limit is reached, the list is reloaded and the device screen is
                // opened so the user can revoke one.
                if (e.code == "device_limit_reached") {
                    refreshDevices()
                    eventChannel.send(AppEvent.ShowDevices)
                }
                if (e.code in SESSION_ERRORS) handleFailure(e)
            } finally {
                // Runs on every exit, including cancellation and uncaught exceptions, so the
                // connect guard is always released.
                _state.update { it.copy(preparing = false) }
            }
        }
    }

    /** Просит подключиться, как только это станет возможно. */
    fun requestConnect() {
        connectRequested = true
        tryAutoConnect()
    }

    private fun tryAutoConnect() {
        // Example: autoConnect is on and the first account load lands on MAIN with access, so this
        // connects. A later loadAccount skips, because autoConnectTried is now true, unless
        // requestConnect set connectRequested.
        val current = state.value
        if (current.account == null || current.stage != Stage.MAIN) return
        if (!current.account.state.hasAccess || current.connection.phase == Phase.ON) return
        val wantsAuto = current.prefs.autoConnect && !autoConnectTried
        if (!connectRequested && !wantsAuto) return
        connectRequested = false
        // Both flags are consumed even when a connection is already under way.
        autoConnectTried = true
        // Уже идущее подключение повторно не запускаем.
        if (current.connection.phase != Phase.CONNECTING) connect()
    }

    // --- настройки ---

    fun updatePrefs(transform: (ClientPrefs) -> ClientPrefs) {
        viewModelScope.launch {
            val before = state.value.prefs
            val after = transform(before)
            // An equal result leaves both the state and storage untouched.
            if (after == before) return@launch
            // The state is updated before the save suspends, so a second change made meanwhile
            // builds on this one.
            _state.update { it.copy(prefs = after) }
            settings.savePrefs(after)
            // Новые настройки движка применяются перезапуском туннеля.
            val phase = state.value.connection.phase
            // The phase is read after the save. An engine change while ON or CONNECTING stops the
            // tunnel, waits 700 ms and connects again with the new options.
            if (after.engine != before.engine && (phase == Phase.ON || phase == Phase.CONNECTING)) {
                engine.stop()
                delay(RECONNECT_PAUSE_MS)
                connect()
            }
        }
    }

    fun updateEngine(transform: (EngineOptions) -> EngineOptions) {
        updatePrefs { it.copy(engine = transform(it.engine)) }
    }

    /** Один раз загружает список установленных приложений. */
    fun loadApps() {
        // Without an InstalledApps source this does nothing, and a list that is already loaded is
        // kept.
        val apps = installedApps ?: return
        if (_state.value.apps.isNotEmpty()) return
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { loadInstalledApps(apps) }
            _state.update { it.copy(apps = list) }
        }
    }

    fun openLeakSettings() {
        viewModelScope.launch { eventChannel.send(AppEvent.OpenLeakSettings) }
    }

    fun showMessage(text: String) = _state.update { it.copy(message = text) }

    /**
     * Runs through task; the message appears only after the device list has been refreshed.
     */
    fun revokeDevice(id: Int) = task {
        api.revokeDevice(id)
        refreshDevices()
        _state.update {
            it.copy(message = "Устройство отключено. Доступ закроется в течение минуты.")
        }
    }

    /** Выход из аккаунта: останавливает туннель и сбрасывает сессию. */
    fun logout() {
        viewModelScope.launch {
            // Server logout failures are ignored, so local tokens and the pending login are
            // cleared either way.
            engine.stop()
            engine.forget()
            runCatching { api.logout() }
            api.clearTokens()
            pendingLogin.clear()
            // Everything but prefs is reset here, including the connection state, unlike in
            // handleFailure.
            _state.value = UiState(stage = Stage.LOGIN, prefs = state.value.prefs)
        }
    }

    fun openUrl(url: String) {
        // Blank links are ignored instead of being sent to the screen.
        if (url.isNotBlank()) viewModelScope.launch { eventChannel.send(AppEvent.OpenUrl(url)) }
    }

    fun dismissMessage() = _state.update { it.copy(message = "") }

    // --- внутреннее ---

    private fun show(stage: Stage) = _state.update { it.copy(stage = stage) }

    /**
     * Shared by loadAccount, connect and task for API errors.
     */
    private fun handleFailure(error: ApiException) {
        if (error.code in SESSION_ERRORS) {
            api.clearTokens()
            // A revoked or invalid session resets the account state and sends the user to the
            // login screen. Preferences and the connection state are kept: their collectors do
            // not emit the same values again.
            _state.update {
                UiState(stage = Stage.LOGIN, message = "Сессия завершена. Войдите снова.",
                    prefs = it.prefs, connection = it.connection)
            }
            return
        }
        // Без загруженного аккаунта показываем экран ошибки, иначе только сообщение.
        if (_state.value.account == null) {
            _state.update { it.copy(stage = Stage.FAILURE, failure = error.message) }
        } else {
            _state.update { it.copy(message = error.message) }
        }
    }

    /**
     * Wraps a user action with the busy flag. Session errors go to handleFailure; other API
     * errors only show a message. Other exceptions are not caught here.
     */
    private fun task(block: suspend () -> Unit) {
        viewModelScope.launch {
            // An old message is cleared at the start of each action.
            _state.update { it.copy(busy = true, message = "") }
            try {
                block()
            } catch (e: ApiException) {
                if (e.code in SESSION_ERRORS) handleFailure(e)
                else _state.update { it.copy(message = e.message) }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    private fun deviceName(): String {
        // Example: manufacturer "Google" and model "Pixel 7" give "Google Pixel 7". Equal values
        // appear once, and if both are blank the name is "Android", cut to 64 characters.
        val name = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .distinct()
            .joinToString(" ")
        return name.ifBlank { "Android" }.take(64)
    }

    private companion object {
        const val MAX_POLLS = 110
        const val DEFAULT_POLL_SECONDS = 3
        const val RECONNECT_PAUSE_MS = 700L
        /**
         * Codes that mean the stored session can no longer be used.
         */
        val SESSION_ERRORS = setOf("session_revoked", "invalid_token")
        /**
         * Codes for which guest access is refused and login is required.
         */
        val GUEST_REFUSED = setOf("guest_used", "guest_limit")
    }
}
