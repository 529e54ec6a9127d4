/*
 * Checks the activity shell around the main screens: the consent and onboarding path, the answer
 * to Android's VPN consent, the connect-on-launch extra, the device limit and declining the
 * documents. The launched scenario is kept in a field and closed after each test. trialHome opens
 * home past onboarding with a running trial. consentAsked taps connect and waits for the activity
 * the app starts for a result, which the test then answers through Robolectric. starts() keeps
 * only the ACTION_START intents from the Host's record of started services.
 */
package com.pelbeto.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.pelbeto.app.client.AppActivity
import com.pelbeto.app.engine.PelbeToService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val host = Host()
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<AppActivity>? = null

    /**
     * Closing here ends the activity even when a test fails midway; tests that never launch leave
     * the field null.
     */
    @After fun close() { scenario?.close() }

    private fun tap(text: String) = with(host) { compose.tap(text) }

    /** Launches past onboarding and takes the guest's trial: home, with access. */
    private fun trialHome(extra: Boolean = false): AppActivity {
        host.pastOnboarding()
        // EXTRA_CONNECT is always put, false unless a test asks to connect at launch.
        val intent = Intent(host.app, AppActivity::class.java).putExtra(AppActivity.EXTRA_CONNECT, extra)
        lateinit var activity: AppActivity
        scenario = ActivityScenario.launch<AppActivity>(intent).onActivity { activity = it }
        tap("Начать 3 дня бесплатно")
        with(host) { compose.waitForText("Пробный период") }
        return activity
    }

    private fun starts() = host.startedServices().filter { it.action == PelbeToService.ACTION_START }

    private fun consentAsked(activity: Activity): IntentForResult {
        tap("Подключить")
        var asked: IntentForResult? = null
        // The request is popped once seen, so each call consumes it.
        host.waitFor("consent screen") { shadowOf(activity).nextStartedActivityForResult?.also { asked = it } != null }
        return asked!!
    }

    @Test
    fun consentOnboardingAndGuestEndOnHome() = with(host) {
        scenario = ActivityScenario.launch(AppActivity::class.java)
        tap("Политика")
        tap("Принимаю оба документа")
        tap("Далее")
        tap("Пропустить")
        compose.waitForText("Бесплатный пробный период")
        tap("Пропустить")
        compose.waitForText("Главная")
        compose.waitForText("Подключить")
    }

    @Test
    fun refusedVpnConsentSaysSo() = with(host) {
        val activity = trialHome()
        val asked = consentAsked(activity)
        // Refusing consent must show that the connection can't turn on without Android's
        // permission, and no service may start.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        compose.waitForText("Без разрешения Android подключение не включится.")
        assertTrue(starts().isEmpty())
    }

    @Test
    fun grantedVpnConsentStartsTheServiceWithTheConfig() = with(host) {
        val activity = trialHome()
        val asked = consentAsked(activity)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        // single() fails unless exactly one start was sent; the config must reach the service as
        // text that contains outbounds.
        val start = starts().single()
        assertEquals(PelbeToService::class.java.name, start.component?.className)
        assertTrue(start.getStringExtra(PelbeToService.EXTRA_CONFIG)!!.contains("outbounds"))
    }

    @Test
    fun connectExtraConnectsOnce() = with(host) {
        ShadowVpnService.setPrepareResult(null)
        val activity = trialHome(extra = true)
        val started = mutableListOf<Intent>()
        // Starts seen while polling are kept, so the final count covers them along with any
        // recorded later.
        waitFor("start") { started += starts(); started.isNotEmpty() }
        val vm = activity.viewModel
        val seen = vm.state.value.account
        server.now += 60 // the reloaded account then differs from the one seen
        // Dropping to STARTED and back to RESUMED replays a return to the foreground, which the
        // test expects to reload the account without connecting again.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Identity, not equality, tells the reloaded account from the one seen; preparing must
        // also be off.
        waitFor("account reload") { vm.state.value.let { it.account !== seen && !it.preparing } }
        // Running the queued main-thread work lets any late start be recorded before counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, started.size + starts().size)
    }

    @Test
    fun deviceLimitOpensTheDeviceList() = with(host) {
        // A limit of zero leaves no room for a device, and the test expects the device list with
        // the limit message.
        server.deviceLimit = 0
        trialHome()
        tap("Подключить")
        compose.waitForText("Устройства")
        compose.waitForText("Достигнут лимит устройств (0)")
    }

    @Test
    fun declineClosesTheApp() = with(host) {
        lateinit var activity: AppActivity
        scenario = ActivityScenario.launch(AppActivity::class.java).onActivity { activity = it }
        // Declining the documents must finish the activity.
        tap("Отказаться и выйти")
        assertTrue(activity.isFinishing)
    }
}
