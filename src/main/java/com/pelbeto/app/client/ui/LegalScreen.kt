/*
 * Turns bundled Markdown legal documents into styled Compose text and gates acceptance on the user
 * having opened the second tab. Each asset is read and parsed once into blocks, and those blocks
 * are rendered for the selected tab. Tab index and the viewed flag live in saveable state shared
 * between the tab row and the accept button. Accept and decline are reported to the caller through
 * callbacks, and the caller supplies busy and message state.
 */
package com.pelbeto.app.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// LegalScreen shows the legal documents bundled in the assets as tabs.
// Acceptance becomes available once the second document tab has been opened.
const val LEGAL_VERSION = "app-2026-11-03-2"

/**
 * Order matters: each position is the tab index, and position 1 is the document that unlocks
 * acceptance.
 */
private val documents = listOf(
    "Соглашение" to "legal/user-agreement.md",
    "Политика" to "legal/privacy-policy.md",
)

// Markdown link: [label](target); only the label is kept.
private val linkPattern = Regex("\\[([^\\]]+)]\\([^)]*\\)")

/**
 * Link markup is reduced to its label before bold and code markers are stripped, so "[Terms](x)
 * **now**" becomes "Terms now".
 */
private fun plainText(line: String): String =
    linkPattern.replace(line) { it.groupValues[1] }
        .replace("**", "")
        .replace("`", "")

/**
 * Lines are trimmed and blank lines dropped first, so indentation never affects the block type and
 * empty lines produce no spacing blocks.
 */
internal fun parseLegal(source: String): List<LegalBlock> =
    source.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { line ->
            when {
                // Heading level is the count of leading '#' characters, so "## Data use" becomes
                // Heading("Data use", 2).
                line.startsWith("#") -> LegalBlock.Heading(
                    plainText(line.trimStart('#').trim()),
                    line.takeWhile { it == '#' }.length,
                )
                // Only a dash followed by a space makes a bullet; "-item" falls through to a
                // paragraph.
                line.startsWith("- ") -> LegalBlock.Bullet(plainText(line.removePrefix("- ")))
                else -> LegalBlock.Paragraph(plainText(line))
            }
        }

@Composable
@Suppress("LongParameterList", "CyclomaticComplexMethod")
fun LegalScreen(
    busy: Boolean,
    message: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // The Android context is used only to reach the app's assets.
    val context = LocalContext.current
    // Every document is read synchronously on first composition and kept across recompositions, so
    // switching tabs never reloads or reparses anything.
    val pages = remember {
        documents.map { (_, asset) ->
            parseLegal(
                context.assets.open(asset).bufferedReader().use { it.readText() },
            )
        }
    }
    // Acceptance requires the second document to be opened. State survives activity recreation
    // (for example from orientation changes).
    var index by rememberSaveable { mutableIntStateOf(0) }
    // Once set this flag is never cleared, so leaving the second tab keeps acceptance enabled.
    var secondViewed by rememberSaveable { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Keyed on the tab index, so each switch starts the new document at its top; the effect also
    // runs on first composition.
    LaunchedEffect(index) { listState.scrollToItem(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Документы сервиса", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Прочитайте документы, чтобы начать пользоваться приложением.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Tabs share the row width equally through weight(1f).
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            documents.forEachIndexed { i, (title, _) ->
                val selected = i == index
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (selected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant
                            },
                        )
                        .clickable {
                            // index only ever takes values produced by forEachIndexed over
                            // documents, so pages[index] below stays in range.
                            index = i
                            // Re-selecting the second tab is harmless because the flag only moves
                            // from false to true.
                            if (i == 1) secondViewed = true
                        }
                        .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        title,
                        color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // weight(1f) gives the list all height left after the header, tabs, message and buttons,
        // so the buttons stay on screen while the text scrolls.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Leading and trailing spacers keep the first and last blocks off the clipped rounded
            // edges.
            item { Spacer(Modifier.height(6.dp)) }
            items(pages[index]) { block ->
                when (block) {
                    is LegalBlock.Heading -> Text(
                        block.text,
                        fontWeight = FontWeight.Bold,
                        style = if (block.level == 1) {
                            MaterialTheme.typography.titleLarge
                        } else {
                            MaterialTheme.typography.titleMedium
                        },
                    )
                    is LegalBlock.Bullet -> Text("•  ${block.text}", style = MaterialTheme.typography.bodyMedium)
                    is LegalBlock.Paragraph -> Text(block.text, style = MaterialTheme.typography.bodyMedium)
                }
            }
            item { Spacer(Modifier.height(6.dp)) }
        }
        // A blank message adds no row, so the layout does not reserve space for an error.
        if (message.isNotBlank()) {
            Text(message, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        // The label and enabled state both follow secondViewed, so the button explains why it is
        // disabled.
        PrimaryButton(
            label = if (secondViewed) {
                "Принимаю оба документа"
            } else {
                "Откройте вторую вкладку"
            },
            onClick = onAccept,
            enabled = secondViewed,
            busy = busy,
        )
        // Decline does not depend on secondViewed and can be used at any time.
        TextButton(onClick = onDecline, modifier = Modifier.fillMaxWidth(), content = legalDeclineText)
    }
}
