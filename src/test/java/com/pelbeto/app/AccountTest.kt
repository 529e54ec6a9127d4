/*
 * Drives the real AppViewModel against the local account server that Host starts, covering the
 * account flows: the guest trial and its expiry, a reused guest sent to Telegram sign-in, a PKCE
 * verifier that does not match, the device limit, an unreachable server, and a revoked session.
 * Each test builds the model the way the app's factory does and collects its one-shot events into
 * a list. Each test then polls the state through host.waitFor, which advances Robolectric's main
 * looper between checks. The Host rule resets the server and settings, and setUp marks onboarding
 * as done, so each model starts past it.
 */
package com.pelbeto.app

import androidx.lifecycle.viewModelScope
import com.pelbeto.app.client.data.AccessState
import com.pelbeto.app.client.data.ApiClient
import com.pelbeto.app.client.data.InstalledApps
import com.pelbeto.app.client.data.PendingLoginStore
import com.pelbeto.app.client.data.Pkce
import com.pelbeto.app.client.data.SecureVault
import com.pelbeto.app.client.data.ServiceConnectionEngine
import com.pelbeto.app.client.data.SettingsStore
import com.pelbeto.app.client.data.VaultTokenStore
import com.pelbeto.app.client.ui.AppEvent
import com.pelbeto.app.client.ui.AppViewModel
import com.pelbeto.app.client.ui.Stage
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val host = Host()
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time; the
     * viewModelScope coroutine appends to it as the model emits events.
     */
    private val events = mutableListOf<AppEvent>()

    /**
     * Without this the model would open on the legal and onboarding screens, not on the stages the
     * tests assert.
     */
    @Before fun setUp() = host.pastOnboarding()

    /** The view model as AppViewModelFactory builds it, its events collected into [events]. */
    private fun model() = SecureVault(host.app).let { vault ->
        AppViewModel(
            ApiClient(host.server.url, VaultTokenStore(vault)), SettingsStore(host.app),
            PendingLoginStore(vault), ServiceConnectionEngine.get(host.app), InstalledApps(host.app),
        ).also { vm -> vm.viewModelScope.launch { vm.events.collect { events += it } } }
    }

    /**
     * A second client over the app's vault, used to clear or inspect the tokens the model saved;
     * the tests at 315 and 343 rely on it seeing the same stored session.
     */
    private fun api() = ApiClient(host.server.url, VaultTokenStore(SecureVault(host.app)))

    /**
     * Waits for the first account fetch and returns the model, so a call can follow at once.
     */
    private fun AppViewModel.loaded() = apply { host.waitFor("account") { state.value.account != null } }

    @Test
    fun freshInstallIsGuestWithTrialUntilExpiry() {
        val vm = model().loaded()
        assertTrue(vm.state.value.account!!.guest)
        assertEquals(Stage.TRIAL, vm.state.value.stage)
        vm.startTrial()
        host.waitFor("trial") { vm.state.value.account?.state == AccessState.TRIAL }
        assertEquals(Stage.MAIN, vm.state.value.stage)
        assertTrue(vm.state.value.account!!.run { guest && state.hasAccess })
        // Moves the stub server's clock 4 × 86,400 = 345,600 seconds ahead; the model sees the
        // expiry only after loadAccount fetches again.
        host.server.now += 4 * 86_400
        vm.loadAccount()
        host.waitFor("expiry") { vm.state.value.account?.state == AccessState.EXPIRED }
        assertFalse(vm.state.value.account!!.state.hasAccess)
    }

    @Test
    fun secondGuestGoesToLoginAndBotPageSignsIn() {
        model().loaded()
        // With the tokens gone, the next model asks for a guest again on a device the server
        // already knows, and the server refuses it.
        api().clearTokens()
        val vm = model()
        host.waitFor("login") { vm.state.value.stage == Stage.LOGIN }
        assertEquals(
            "Гостевой доступ на этом устройстве уже использован. Войдите через Telegram.",
            vm.state.value.message,
        )
        vm.startLogin()
        host.waitFor("bot url") { events.any { it is AppEvent.OpenUrl } }
        // The test relies on the stub server treating this GET of the bot URL as the user
        // confirming the sign-in in Telegram.
        URL(events.filterIsInstance<AppEvent.OpenUrl>().single().url).readText()
        host.waitFor("telegram account") { vm.state.value.account != null }
        assertFalse(vm.state.value.account!!.guest)
        assertEquals(Stage.CONSENT, vm.state.value.stage)
        assertFalse(vm.state.value.waitingForTelegram)
    }

    @Test
    fun wrongVerifierIsRefused() {
        val api = api()
        // The challenge is built from one verifier, and a different fresh verifier is saved at
        // 337, so the exchange the model tries on start cannot match.
        val challenge = runBlocking { api.createChallenge(Pkce.challenge(Pkce.verifier()), "Test") }
        URL(challenge.botUrl).readText()
        val pending = PendingLoginStore(SecureVault(host.app))
        pending.save(challenge.id, Pkce.verifier())
        // No startLogin call is made: the model picks up the saved pending sign-in by itself when
        // it starts.
        val vm = model()
        host.waitFor("refusal") { vm.state.value.message.isNotEmpty() }
        assertEquals("Не удалось подтвердить вход.", vm.state.value.message)
        assertEquals(Stage.LOGIN, vm.state.value.stage)
        // After the refusal, the pending sign-in is cleared and no session is kept.
        assertNull(pending.read())
        assertFalse(api.hasSession())
    }

    @Test
    fun deviceLimitShowsDevices() {
        val vm = model().loaded()
        // A limit of 0 makes the server refuse to register this device at once; the message shows
        // that number.
        host.server.deviceLimit = 0
        vm.toggleConnection()
        host.waitFor("device list") { AppEvent.ShowDevices in events }
        assertEquals("Достигнут лимит устройств (0). Отключите одно из них.", vm.state.value.message)
        assertTrue(events.none { it is AppEvent.StartConnection })
    }

    @Test
    fun unreachableServerShowsTheFailure() {
        // The server closes before the model is built, so the first fetch fails and the model
        // reports it through failure, not message.
        host.server.close()
        val vm = model()
        host.waitFor("failure") { vm.state.value.stage == Stage.FAILURE }
        assertEquals("Нет соединения с сервером.", vm.state.value.failure)
    }

    @Test
    fun revokedSessionSignsOutKeepingThePrefs() {
        val vm = model().loaded()
        vm.updatePrefs { it.copy(autoConnect = true) }
        // Waits until the stored prefs hold the change, so the revocation cannot race with the
        // write.
        host.waitFor("prefs saved") { runBlocking { SettingsStore(host.app).prefs.first() }.autoConnect }
        host.server.revokeSessions()
        vm.loadAccount()
        host.waitFor("sign-out") { vm.state.value.stage == Stage.LOGIN }
        assertEquals("Сессия завершена. Войдите снова.", vm.state.value.message)
        assertFalse(api().hasSession())
        // Signing out removes the session but not the local prefs.
        assertTrue(vm.state.value.prefs.autoConnect)
    }
}
