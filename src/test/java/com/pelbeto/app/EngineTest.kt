/*
 * Runs ServiceConnectionEngine and the real PelbeToService under Robolectric against the local
 * account server. setUp fetches a working config by going through guest sign-in, a trial and
 * device registration, keeping the tokens in memory only. start asks the engine to connect, then
 * takes the one intent the app sent and runs it through the service, as Android would. The tests
 * then poll the engine's phase and the state string the service saves in SharedPreferences.
 * ShadowVpnBuilder records the per-app rules and the tunnel files.
 */
package com.pelbeto.app

import android.app.NotificationManager
import android.content.pm.PackageInfo
import com.pelbeto.app.client.data.ApiClient
import com.pelbeto.app.client.data.Phase
import com.pelbeto.app.client.data.ServiceConnectionEngine
import com.pelbeto.app.client.data.TokenStore
import com.pelbeto.app.engine.AppsMode
import com.pelbeto.app.engine.EngineOptions
import com.pelbeto.app.engine.PelbeToService
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @get:Rule val host = Host()
    /**
     * Looked up again at each use, not kept in a field.
     */
    private val engine get() = ServiceConnectionEngine.get(host.app)
    private lateinit var config: String

    @Before
    fun setUp() {
        // A null prepare result tells Robolectric that VpnService.prepare needs no consent dialog,
        // so starting goes ahead as if the user had already agreed.
        ShadowVpnService.setPrepareResult(null)
        // An in-memory token store keeps this client's session apart from the app's vault.
        val api = ApiClient(host.server.url, object : TokenStore {
            override var accessToken: String? = null
            override var refreshToken: String? = null
        })
        config = runBlocking {
            api.startGuest(host.server.legalVersion, "key", "install", "Pixel", "hw")
            api.startTrial()
            api.config(api.registerDevice("install", "Pixel").id)
        }
    }

    private fun start(config: String, options: EngineOptions = EngineOptions()): ServiceController<PelbeToService> {
        engine.start(config, options)
        // single() fails the test if the engine sent no intent or more than one.
        return host.runService(host.startedServices().single())
    }

    /**
     * check in waitFor throws IllegalStateException on timeout; it is rethrown as an assertion
     * failure that also shows the engine state.
     */
    private fun waitPhase(phase: Phase) = try {
        host.waitFor("$phase") { engine.state.value.phase == phase }
    } catch (e: IllegalStateException) {
        throw AssertionError("${e.message}; state ${engine.state.value}", e)
    }

    @Test
    fun startWithConsentConnects() {
        start(config)
        waitPhase(Phase.ON)
        assertEquals("connected", host.serviceState())
    }

    @Test
    fun blankConfigIsRefusedWithoutNotification() {
        // A blank config; get() returns the service instance so its foreground notification can be
        // checked.
        val service = start(" ").get()
        waitPhase(Phase.FAILED)
        assertEquals("error", host.serviceState())
        assertNull(shadowOf(service).lastForegroundNotification)
        // The refusal comes before the service goes to the foreground, so no notification appears
        // anywhere.
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun unreachableServerEndsInErrorWithTheProbeLine() {
        // Binding port 0 picks a free port, and use closes the socket at once, so a connection to
        // that port is refused.
        val closed = ServerSocket(0).use { it.localPort }
        val o = JSONObject(config)
        o.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").put("port", closed)
        start(o.toString())
        waitPhase(Phase.FAILED)
        val detail = engine.state.value.detail
        assertEquals("error", host.serviceState())
        // Passing detail as the assertion message shows the whole text when the probe line is
        // missing.
        assertTrue(detail, detail.contains("\nserver tcp: ConnectException"))
    }

    @Test
    fun stopDisconnects() {
        val service = start(config)
        waitPhase(Phase.ON)
        engine.stop()
        // The stop intent goes to the same controller, so the running service instance handles it.
        host.runService(host.startedServices().single(), service)
        waitPhase(Phase.OFF)
        assertEquals("disconnected", host.serviceState())
    }

    @Test
    fun stopWhileStartingReleasesTheTunnelAndCoreThatStartOpens() {
        // The gate holds establish(), so the service stays in the open-tun stage with the phase at
        // CONNECTING.
        val gate = CountDownLatch(1).also { ShadowVpnBuilder.gate = it }
        val service = start(config)
        val stage = File(host.app.filesDir, PelbeToService.STAGE_FILE)
        host.waitFor("open-tun") { stage.exists() && stage.readText().startsWith("open-tun") }
        waitPhase(Phase.CONNECTING)
        engine.stop()
        host.runService(host.startedServices().single(), service)
        waitPhase(Phase.OFF)
        // Opened only after the stop, so establish returns a tunnel late; the checks below show
        // that the service closes it and stops the core.
        gate.countDown()
        host.waitFor("core stop", 5_000) {
            File(host.app.filesDir, PelbeToService.LOG_FILE).run { exists() && readText().contains("core: stopped") }
        }
        // An invalid descriptor means the late tunnel was closed.
        assertFalse(ShadowVpnBuilder.tunnels.single().fileDescriptor.valid())
        assertEquals("disconnected", host.serviceState())
    }

    @Test
    fun perAppRulesFollowTheAppsMode() {
        // chosen is installed, absent is not, and self is the app's own package.
        val chosen = "org.example.chosen"
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = chosen })
        val self = host.app.packageName
        fun rules(mode: AppsMode): Pair<List<String>, List<String>> {
            ShadowVpnBuilder.allowed.clear()
            ShadowVpnBuilder.disallowed.clear()
            engine.forget()
            start(config, EngineOptions(apps = setOf(chosen, "org.example.absent", self), appsMode = mode))
            waitPhase(Phase.ON)
            return ShadowVpnBuilder.allowed.toList() to ShadowVpnBuilder.disallowed.toList()
        }
        // ALL allows no one and leaves out only the app itself.
        assertEquals(emptyList<String>() to listOf(self), rules(AppsMode.ALL))
        // ONLY_SELECTED allows only chosen: the absent package and the app itself are left out.
        assertEquals(listOf(chosen) to emptyList<String>(), rules(AppsMode.ONLY_SELECTED))
        // EXCEPT_SELECTED disallows chosen and the app itself, and skips the absent package.
        assertEquals(emptyList<String>() to listOf(chosen, self), rules(AppsMode.EXCEPT_SELECTED))
    }
}
