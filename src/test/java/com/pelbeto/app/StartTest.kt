/*
 * Launches the app as a home screen would, through its package's launcher intent in a new task,
 * and expects a fresh install to open on the legal documents with the prompt to open their second
 * tab.
 */
package com.pelbeto.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val host = Host()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun freshInstallOpensOnTheLegalDocuments() = with(host) {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<android.app.Activity>(launcher).use {
            compose.waitForText("Документы сервиса")
            compose.waitForText("Откройте вторую вкладку")
        }
    }
}
