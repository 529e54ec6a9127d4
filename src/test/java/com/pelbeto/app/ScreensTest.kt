/*
 * Drives AppActivity under Robolectric through its screens, finding every control by its Russian
 * label. It then checks what leaves the UI: the service intents that start and stop the tunnel,
 * links opened in a browser, stored settings and the status bar's look. Each test starts past
 * onboarding, and launch() brings it to home, with a running trial unless told otherwise.
 * service() and viewed() pop intents off Robolectric's queues of started services and activities,
 * so tests must call them in the order the app sends those intents.
 */
package com.pelbeto.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import com.pelbeto.app.client.AppActivity
import com.pelbeto.app.client.data.SettingsStore
import com.pelbeto.app.engine.EngineOptions
import com.pelbeto.app.engine.PelbeToService
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import androidx.test.core.content.pm.PackageInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val host = Host()
    /**
     * An empty rule launches nothing itself; it finds the Compose content of whichever activity a
     * test starts with ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before every test, so each activity launched below opens past onboarding; launch() then
     * expects the trial screen first.
     */
    @Before fun pastOnboarding() = host.pastOnboarding()

    /**
     * tap and waitForText are extensions on the compose rule declared in Host, so they resolve
     * only inside with(host).
     */
    private fun click(text: String) = with(host) { compose.tap(text) }

    private fun tab(title: String) {
        with(host) { compose.waitForText(title) }
        // Requiring selectable as well as the text picks the tab item even when the same words
        // also show elsewhere on screen, where a text-only match would find several nodes and
        // fail.
        compose.onNode(hasText(title) and isSelectable()).performClick()
    }

    /** A guest past the trial screen on home; with [trial], started from the plans tab. */
    private fun launch(trial: Boolean = true) = ActivityScenario.launch(AppActivity::class.java).also {
        // The trial screen comes first after onboarding; skipping it lands on home.
        click("Пропустить")
        // The trial is taken on the plans tab, and home is awaited until it shows the
        // remaining-time line "Осталось:", so the test goes on only once access is in place.
        if (trial) {
            tab("Подписка")
            click("Начать пробный период")
            tab("Главная")
            with(host) { compose.waitForText("Осталось:") }
        }
    }

    /**
     * Waits until some service start is recorded and returns it. nextStartedService removes each
     * intent it returns, so the assertion demands that the very next start carry this action; a
     * start sent in another order fails the test instead of being skipped.
     */
    private fun service(action: String): Intent {
        var sent: Intent? = null
        host.waitFor(action) { sent = shadowOf(host.app).nextStartedService; sent != null }
        assertEquals(action, sent!!.action)
        return sent!!
    }

    /**
     * The options travel as a JSON string extra; a missing extra fails on the !! instead of giving
     * defaults.
     */
    private fun Intent.options() = EngineOptions.fromJson(JSONObject(getStringExtra(PelbeToService.EXTRA_OPTIONS)!!))

    /**
     * Pops started activities until the queue is empty or a VIEW intent turns up, and returns that
     * intent's data URL; activities popped before it are dropped, and later ones stay queued.
     */
    private fun viewed(): String {
        var url: String? = null
        host.waitFor("a link") {
            url = generateSequence { shadowOf(host.app).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString
            url != null
        }
        return url!!
    }

    /**
     * Taps connect, hands the START intent to runService and waits for the connected label; what
     * runService returns is passed back, and the toggle test gives it to runService again when
     * stopping.
     */
    private fun connect() = with(host) {
        click("Подключить")
        runService(service(PelbeToService.ACTION_START)).also { compose.waitForText("Подключено") }
    }

    @Test fun toggleConnectsAndDisconnects() = with(host) {
        // A null prepare result tells the app that VPN consent is already held, so the connect tap
        // starts the service without a consent activity.
        ShadowVpnService.setPrepareResult(null)
        launch().use {
            // Waits for the first server's name, so the list has shown before connecting.
            compose.waitForText("Нидерланды")
            val controller = connect()
            click("Отключить")
            // The STOP intent goes through runService with the controller from connect before the
            // disconnected label is expected.
            runService(service(PelbeToService.ACTION_STOP), controller)
            compose.waitForText("Отключено")
        }
    }

    @Test fun planPayLinkOpens() = with(host) {
        launch(trial = false).use {
            tab("Подписка")
            compose.waitForText("Оплатить")
            // Index 0 takes the first pay button when more than one carries that label.
            compose.onAllNodesWithText("Оплатить")[0].performClick()
            // The link must be the server's base URL with the API path swapped for /pay: a URL
            // ending in /api/app/v1 becomes the same host and port ending in /pay.
            assertEquals(server.url.replace("/api/app/v1", "/pay"), viewed())
        }
    }

    @Test fun signInFromProfile() = with(host) {
        launch(trial = false).use {
            tab("Профиль")
            click("Войти через Telegram")
            // Fetching the opened link plays the user confirming in Telegram; its body is ignored,
            // and the test expects the app to finish sign-in on its own.
            URL(viewed()).readText()
            // The test expects the signed-in account to ask again for consent to both documents
            // and then show the trial screen, before the profile shows the username.
            click("Политика")
            click("Принимаю оба документа")
            click("Пропустить")
            tab("Профиль")
            compose.waitForText("@user100001")
        }
    }

    @Test fun revokingDevice() = with(host) {
        launch().use {
            // The test relies on this tap to put the installation on the account's device list;
            // nothing here waits for a tunnel.
            click("Подключить")
            tab("Профиль")
            click("Устройства")
            compose.waitForText("Это устройство")
            // This "Отключить" is the device row's button on the device list, not the home toggle
            // with the same label.
            click("Отключить")
            compose.waitForText("Устройство отключено")
            // After the revoke the counter must read zero of two devices.
            compose.waitForText("0 из 2")
        }
    }

    /**
     * The explicit Unit matters: the block otherwise ends in the node interaction that assertIsOn
     * returns, and JUnit runs only test methods that return void.
     */
    @Test fun settingsSurviveRestartAndEngineChangeRestartsTunnel(): Unit = with(host) {
        ShadowVpnService.setPrepareResult(null)
        launch().use {
            connect()
            tab("Настройки")
            click("IPv6")
            // Changing an engine option while connected must restart the tunnel: STOP has to come
            // before the next START, since service() takes intents in the order sent.
            service(PelbeToService.ACTION_STOP)
            assertTrue(service(PelbeToService.ACTION_START).options().ipv6)
        }
        // A second activity on the same stored state; no skip tap is made, so the test expects the
        // tabs at once and the switch restored from storage.
        ActivityScenario.launch(AppActivity::class.java).use {
            tab("Настройки")
            compose.onNode(hasText("IPv6") and isToggleable()).assertIsOn()
        }
    }

    @Test fun mtuThatIsNotNumberIsRefused() = with(host) {
        launch(trial = false).use {
            tab("Настройки")
            click("MTU")
            // "15o0" has the letter o in place of a zero, so it is not a number.
            compose.onNode(hasSetTextAction()).performTextReplacement("15o0")
            compose.waitForText("Введите число от 576 до 9000")
            // Clicking the disabled button must change nothing; the stored engine options are then
            // read once and must still equal the defaults.
            compose.onNodeWithText("Сохранить").assertIsNotEnabled().performClick()
            assertEquals(EngineOptions(), runBlocking { SettingsStore(app).prefs.first() }.engine)
        }
    }

    @Test fun selectedAppReachesService() = with(host) {
        ShadowVpnService.setPrepareResult(null)
        val pkg = "org.example.notes"
        // Installs a package with a launcher activity so it looks like an app a user could pick;
        // the test finds its row by the package name text.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfoBuilder.newBuilder().setPackageName(pkg).build())
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        launch().use {
            tab("Настройки")
            click("Приложения")
            click(pkg)
            tab("Настройки")
            // After picking, the settings tab must report one selected app.
            compose.waitForText("Выбрано: 1")
            tab("Главная")
            click("Подключить")
            // The START options must list exactly the picked package.
            assertEquals(setOf(pkg), service(PelbeToService.ACTION_START).options().apps)
        }
    }

    @Test fun themeFollowsSetting() = with(host) {
        ActivityScenario.launch(AppActivity::class.java).use { scenario ->
            // Fresh install is dark: the trial screen, outside the main Scaffold, writes its plain title light.
            val title = "Бесплатный пробный период"
            compose.waitForText(title)
            val layout = mutableListOf<TextLayoutResult>()
            // The semantics action fills the list with the title's text layout, whose style holds
            // the color.
            compose.onNodeWithText(title).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            // A luminance above half means light text, as a dark theme draws it.
            assertTrue(layout.first().layoutInput.style.color.luminance() > 0.5f)
            click("Пропустить")
            // Reads whether the status bar is set for light appearance; waitForIdle lets pending
            // UI work settle first, and onActivity reads the window on the main thread.
            fun lightBars(): Boolean {
                var light = false
                compose.waitForIdle()
                scenario.onActivity {
                    light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars
                }
                return light
            }
            tab("Настройки")
            // Light is chosen before dark, so starting from the dark default each choice really
            // switches the theme.
            for ((choice, light) in listOf("Светлая" to true, "Тёмная" to false)) {
                click("Тема")
                click(choice)
                // Polls until the bar appearance matches the chosen theme.
                waitFor(choice) { lightBars() == light }
            }
        }
    }
}
