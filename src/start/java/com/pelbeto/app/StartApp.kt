package com.pelbeto.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.pelbeto.app.client.AppActivity
import com.pelbeto.app.stub.AccountServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric hosts the real AppActivity against the account server stand-in started
 * on this machine, and the texts on the screen are printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AccountServer().start().use { server ->
            System.setProperty("pelbeto.api.url", server.url)
            ActivityScenario.launch(AppActivity::class.java).use {
                // The splash shows only the app's name; the first real screen follows it.
                compose.waitUntil(10_000) { texts() != listOf("NOOKAT") }
                println("NOOKAT on ${server.url}:")
                texts().forEach { println("  $it") }
            }
        }
    }

    private fun texts(): List<String> =
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::collect)
}
