/*
 * Compose screens shown before the main app: a splash, a slide carousel, a Telegram login step, a
 * trial offer and a load-failure page. All but the splash share EntryColumn for a full-screen,
 * scrollable layout that stays clear of the status and navigation bars. Data arrives through
 * UiState or plain parameters, and user actions leave only through callback lambdas. Only
 * OnboardingScreen keeps state of its own, the current slide index. MessageLine is reused to show
 * an error-coloured message that draws nothing when the text is blank.
 */
package com.pelbeto.app.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private const val APP_TITLE = "NOOKAT"

/**
 * The list order sets the onboarding sequence. OnboardingScreen reads slides[0] first and treats
 * lastIndex as the final slide, so the list must not be empty.
 */
private val slides = listOf(
    Slide(Icons.Filled.PowerSettingsNew, "Подключение в одно касание", "Управляйте доступом и устройствами в одном приложении."),
    Slide(Icons.Filled.CalendarMonth, "3 дня бесплатно", "Попробуйте сервис и решите, подходит ли он вам."),
    Slide(Icons.Filled.Send, "Telegram — позже", "Сначала подключитесь, а войти через Telegram можно в любой момент."),
)

/**
 * background comes before the inset paddings so its colour also fills behind the system bars.
 * verticalScroll comes before padding(24.dp), so the inner padding scrolls with the content
 * instead of staying fixed at the viewport edges.
 */
@Composable private fun EntryColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Takes no callbacks and shows a spinner that never stops, so the caller must swap this screen out
 * once loading ends.
 */
@Composable fun SplashScreen() {
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            BrandMark(92.dp)
            Spacer(Modifier.height(20.dp))
            Text(APP_TITLE, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(36.dp))
            CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
        }
    }
}

@Composable fun OnboardingScreen(onDone: () -> Unit) {
    // rememberSaveable keeps the index across configuration changes and saved-state restoration.
    // Without it, rotating the device would send the user back to the first slide.
    var slide by rememberSaveable { mutableIntStateOf(0) }
    // The index stays in 0..lastIndex because the button only increments it while it is below
    // lastIndex, so this lookup cannot go out of bounds.
    val item = slides[slide]
    EntryColumn {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandMark(36.dp)
            Text(APP_TITLE, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(72.dp))
        Box(
            Modifier.size(132.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) { Icon(item.icon, null, Modifier.size(62.dp), tint = MaterialTheme.colorScheme.primary) }
        Spacer(Modifier.height(36.dp))
        Text(item.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(item.text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Draws one dot per slide and colours the current one with the primary colour. With
            // three slides on the second one, index 1 is highlighted and dots 0 and 2 use the
            // outline colour.
            slides.indices.forEach { index ->
                Box(
                    Modifier.size(8.dp).clip(CircleShape).background(
                        if (index == slide) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                    )
                )
            }
        }
        Spacer(Modifier.height(40.dp))
        // The same button advances or finishes. With three slides: 0 → tap "Далее" → 1 → tap → 2,
        // where the label becomes "Начать" and the next tap calls onDone.
        PrimaryButton(if (slide == slides.lastIndex) "Начать" else "Далее", {
            if (slide == slides.lastIndex) onDone() else slide += 1
        })
        // The skip button is hidden on the last slide, where the main button already calls onDone.
        if (slide != slides.lastIndex) TextButton(onDone) { Text("Пропустить") }
    }
}

@Composable fun LoginScreen(
    state: UiState,
    onLogin: () -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    EntryColumn {
        Spacer(Modifier.height(72.dp))
        BrandMark(84.dp)
        Spacer(Modifier.height(24.dp))
        Text(APP_TITLE, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(44.dp))
        // waitingForTelegram switches between the first prompt and the waiting view. Both views
        // call onLogin, so the retry button repeats the same action as the first login button, and
        // only the waiting view offers onCancel.
        if (state.waitingForTelegram) {
            CircularProgressIndicator(Modifier.size(34.dp), strokeWidth = 3.dp)
            Spacer(Modifier.height(20.dp))
            Text("Ждём подтверждение", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Нажмите «Подтвердить вход» в боте и вернитесь сюда. Вход завершится автоматически.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            PrimaryButton("Открыть Telegram снова", onLogin, busy = state.busy)
            TextButton(onCancel) { Text("Вернуться назад") }
        } else {
            Text(
                "Войдите через Telegram, чтобы управлять подпиской и подключением.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            PrimaryButton("Войти через Telegram", onLogin, busy = state.busy)
        }
        // Placed after both branches so an error shows whichever view is active. Tapping it calls
        // onDismiss.
        MessageLine(state.message, onDismiss)
    }
}

@Composable fun TrialScreen(
    state: UiState,
    onStart: () -> Unit,
    onSkip: () -> Unit,
) {
    EntryColumn {
        Spacer(Modifier.height(40.dp))
        Text("Бесплатный пробный период", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text("3 календарных дня, считая сегодняшний. Активировать можно один раз.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        // The device count is written straight from state.deviceLimit, so the screen shows
        // whatever number UiState holds.
        Panel { FeatureRow(Icons.Filled.PowerSettingsNew, "Личное подключение"); FeatureRow(Icons.Filled.Devices, "До ${state.deviceLimit} устройств"); FeatureRow(Icons.Filled.AllInclusive, "Трафик без лимита") }
        Spacer(Modifier.height(28.dp))
        PrimaryButton("Начать 3 дня бесплатно", onStart, busy = state.busy)
        TextButton(onSkip) { Text("Пропустить") }
        // An empty lambda is passed here, so tapping the message does nothing. It stays visible
        // until state.message changes.
        MessageLine(state.message) {}
    }
}

/**
 * Takes a plain String instead of UiState and shows it without a blank check, so an empty message
 * leaves just the title and the retry button.
 */
@Composable fun FailureScreen(message: String, onRetry: () -> Unit) {
    EntryColumn {
        Spacer(Modifier.height(120.dp))
        Text("Не удалось загрузить данные", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
        PrimaryButton("Повторить", onRetry)
    }
}

@Composable fun MessageLine(message: String, onDismiss: () -> Unit) {
    // An early return for blank text, including whitespace only, means callers can always pass
    // state.message without checking it first. No spacer is added in that case, so the layout does
    // not shift.
    if (message.isBlank()) return
    Spacer(Modifier.height(16.dp))
    TextButton(onDismiss, Modifier.fillMaxWidth()) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
    }
}
