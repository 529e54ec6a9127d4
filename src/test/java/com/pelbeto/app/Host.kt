package com.pelbeto.app

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.pelbeto.app.client.data.SettingsStore
import com.pelbeto.app.client.data.settings
import com.pelbeto.app.client.ui.LEGAL_VERSION
import com.pelbeto.app.engine.PelbeToService
import com.pelbeto.app.stub.AccountServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * What every test stands on: the account server stand-in on this machine, settings as on a fresh
 * install, and waits that run Robolectric's main looper and its clock.
 */
class Host : ExternalResource() {
    val server = AccountServer()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        System.setProperty("pelbeto.api.url", server.start().url)
        // DataStore keeps one store for the whole process, while Robolectric gives every test a
        // fresh application: the settings are cleared so each test begins as a fresh install.
        runBlocking { app.settings.edit { it.clear() } }
        ShadowVpnBuilder.allowed.clear()
        ShadowVpnBuilder.disallowed.clear()
        ShadowVpnBuilder.tunnels.clear()
        ShadowVpnBuilder.gate = null
    }

    override fun after() = server.close()

    /** Documents accepted and onboarding done, as after the first run. */
    fun pastOnboarding() = runBlocking {
        SettingsStore(app).run { acceptLegal(LEGAL_VERSION); finishOnboarding() }
    }

    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun ComposeTestRule.waitForText(text: String) = waitFor(text) { shows(text) }

    /** Taps the node with [text] once it shows, scrolled into view where it lies in a scrolling list. */
    fun ComposeTestRule.tap(text: String) {
        waitForText(text)
        onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun ComposeTestRule.shows(text: String) =
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The intents the app has sent to services since the last call. */
    fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Runs [intent] through the real service, as Android would. */
    fun runService(intent: Intent, service: ServiceController<PelbeToService>? = null) =
        (service ?: Robolectric.buildService(PelbeToService::class.java, intent).create())
            .also { it.withIntent(intent).startCommand(0, 1) }

    /** The state the service last published. */
    fun serviceState(): String? = app.getSharedPreferences(PelbeToService.PREFS, 0)
        .getString(PelbeToService.EXTRA_STATE, null)
}

/**
 * The OS tunnel, which Robolectric lacks: it records the per-app rules and hands out a file, once
 * [gate], where a test sets one, opens.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int) = real
    @Implementation fun addRoute(address: String, prefixLength: Int) = real
    @Implementation fun addDnsServer(address: String) = real
    @Implementation fun addAllowedApplication(packageName: String) = real.also { allowed += packageName }
    @Implementation fun addDisallowedApplication(packageName: String) = real.also { disallowed += packageName }
    @Implementation fun establish(): ParcelFileDescriptor {
        gate?.await()
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
            .also { tunnels += it }
    }

    companion object {
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        val tunnels = mutableListOf<ParcelFileDescriptor>()
        @Volatile var gate: CountDownLatch? = null
    }
}
