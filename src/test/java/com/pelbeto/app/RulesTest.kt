/*
 * Tests parsing with no server: legal markdown into blocks, client prefs through JSON with
 * per-field fallback, and a pending sign-in that was only half written.
 */
package com.pelbeto.app

import androidx.test.core.app.ApplicationProvider
import com.pelbeto.app.client.data.ClientPrefs
import com.pelbeto.app.client.data.PendingLoginStore
import com.pelbeto.app.client.data.SecureVault
import com.pelbeto.app.client.data.ThemeMode
import com.pelbeto.app.client.ui.LegalBlock
import com.pelbeto.app.client.ui.parseLegal
import com.pelbeto.app.engine.AppsMode
import com.pelbeto.app.engine.EngineOptions
import com.pelbeto.app.engine.RouteMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: legal markdown, saved settings, a pending sign-in. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun legalMarkdownGivesOneBlockPerLine() {
        // The blank line gives no block; link, bold and code marks are stripped to plain text;
        // "-x" has no space after the dash, so it stays a paragraph.
        val blocks = parseLegal("# Условия\n\n### Раздел\n- пункт [ссылка](https://x) **жирно** `код`\n-x\n")
        assertEquals(
            listOf(
                LegalBlock.Heading("Условия", 1),
                LegalBlock.Heading("Раздел", 3),
                LegalBlock.Bullet("пункт ссылка жирно код"),
                LegalBlock.Paragraph("-x"),
            ),
            blocks,
        )
    }

    @Test
    fun settingsSurviveTheirJsonAndFallBackFieldByField() {
        val prefs = ClientPrefs(
            EngineOptions(RouteMode.PROXY, 1400, "9.9.9.9", true, setOf("a.b"), AppsMode.EXCEPT_SELECTED),
            autoConnect = true,
            theme = ThemeMode.SYSTEM,
        )
        assertEquals(prefs, ClientPrefs.fromJson(prefs.toJson()))
        // Lowercase "tunnel" and "light" match no enum name, so both fall back to their defaults,
        // and only mtu differs from a default object.
        val partial = ClientPrefs.fromJson("""{"engine":{"mtu":1280,"mode":"tunnel"},"theme":"light"}""")
        assertEquals(ClientPrefs(EngineOptions(mtu = 1280)), partial)
        // Malformed JSON gives all defaults and does not throw.
        assertEquals(ClientPrefs(), ClientPrefs.fromJson("{not json"))
    }

    @Test
    fun halfWrittenSignInCountsAsNone() {
        val vault = SecureVault(ApplicationProvider.getApplicationContext())
        // Only the challenge id is written, with no verifier, so read counts it as no pending
        // sign-in.
        vault.write("login_challenge", "id")
        assertNull(PendingLoginStore(vault).read())
    }
}
