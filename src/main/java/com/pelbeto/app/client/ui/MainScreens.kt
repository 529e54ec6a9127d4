/*
 * Draws the main tabs (home, plans, profile, devices, payments) as Compose functions that show the
 * given UiState or payment list and report taps only through callback lambdas. Each tab lays out
 * inside ScreenColumn and stacks Panel blocks, and most end with MessageLine for the current
 * message. Small pure helpers turn the Phase and AccessState enums, seconds and minor currency
 * units into the Russian text shown. None of these functions changes UiState itself.
 */
package com.pelbeto.app.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbeto.app.client.data.AccessState
import com.pelbeto.app.client.data.Device
import com.pelbeto.app.client.data.Payment
import com.pelbeto.app.client.data.Phase

/** Scrollable column shared by the main tabs, with an optional title on top. */
@Composable private fun ScreenColumn(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so the 20 dp margin scrolls with the content. The
    // background is set before both, so it fills the whole screen.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With a null title no header is drawn; HomeScreen passes null and draws its own brand row
        // instead.
        if (title != null) Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * The when has no else branch, so adding a Phase entry will not compile until it gets a label
 * here; the same holds for accessText.
 */
private fun phaseText(phase: Phase): String = when (phase) {
    Phase.OFF -> "Отключено"
    Phase.CONNECTING -> "Подключаемся…"
    Phase.ON -> "Подключено"
    Phase.FAILED -> "Ошибка"
}

private fun accessText(state: AccessState): String = when (state) {
    AccessState.NONE -> "Нет доступа"
    AccessState.TRIAL -> "Пробный период"
    AccessState.ACTIVE -> "Подписка активна"
    AccessState.EXPIRED -> "Срок доступа истёк"
    AccessState.BLOCKED -> "Доступ заблокирован"
}

/** 93600 seconds reads "1 дн. 2 ч.". */
private fun timeLeft(seconds: Long): String = "${seconds / 86_400} дн. ${seconds % 86_400 / 3_600} ч."

/** Minor units to a price: 29900 RUB reads "299 RUB", 29950 reads "299,50 RUB". */
private fun money(minor: Long, currency: String): String {
    // Example: 29905 gives cents 5, which padStart turns into "299,05 RUB"; amounts with no cents
    // drop the comma part.
    val cents = minor % 100
    val whole = if (cents == 0L) "${minor / 100}" else "${minor / 100},${cents.toString().padStart(2, '0')}"
    return "$whole $currency"
}

/**
 * Shows the connection phase and any detail, one connect/disconnect button, the access status, and
 * the server list when there is one.
 */
@Composable fun HomeScreen(
    state: UiState,
    onToggle: () -> Unit,
    onOpenPlans: () -> Unit,
    onCopyDetails: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val phase = state.connection.phase
    val detail = state.connection.detail
    val account = state.account
    ScreenColumn(null) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandMark(36.dp)
            Text("NOOKAT", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        Panel {
            Text(
                phaseText(phase),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = when (phase) {
                    // Connected is drawn in the primary colour and failed in the error colour;
                    // connecting and off use plain text colour.
                    Phase.ON -> MaterialTheme.colorScheme.primary
                    Phase.FAILED -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurface
                },
            )
            // A blank detail hides this line, so a phase with no detail shows only its label.
            if (detail.isNotBlank()) Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // One button: a starting connection counts as on, so the button cancels it.
        val on = phase == Phase.ON || phase == Phase.CONNECTING
        // The label follows the phase, while the busy flag comes from state.preparing. What a tap
        // does is left entirely to onToggle.
        PrimaryButton(if (on) "Отключить" else "Подключить", onToggle, busy = state.preparing)
        // The copy button appears only when the connection failed and there is detail text to
        // copy.
        if (phase == Phase.FAILED && detail.isNotBlank()) {
            OutlinedButton({ onCopyDetails(detail) }, Modifier.fillMaxWidth(), content = mainCopyText)
        }
        if (account != null) Panel {
            Text(accessText(account.state), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Remaining time shows only for states with access. Example: secondsLeft 93600 reads
            // "Осталось: 1 дн. 2 ч.".
            if (account.state.hasAccess) Text("Осталось: ${timeLeft(account.secondsLeft)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The != true test shows the plans button both when the account is not loaded yet (null)
        // and when it has no access.
        if (account?.state?.hasAccess != true) PrimaryButton("Выбрать подписку", onOpenPlans)
        // The servers panel is left out when the list is empty.
        if (state.servers.isNotEmpty()) Panel {
            Text("Серверы", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            state.servers.forEach { server ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(server.name)
                    Text(server.country, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        MessageLine(state.message, onDismiss)
    }
}

/**
 * Shows a trial button when the account offers one, then one panel per plan, each with a pay
 * button.
 */
@Composable fun PlansScreen(
    state: UiState,
    onStartTrial: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    val plans = state.plans
    ScreenColumn("Подписка") {
        // A null account hides the trial button, the same as trialAvailable false.
        if (state.account?.trialAvailable == true) {
            PrimaryButton("Начать пробный период", onStartTrial, busy = state.busy)
        }
        // A null plan list means it has not loaded yet. An empty list shows no panels and no
        // loading text.
        if (plans == null) {
            Text("Загружаем тарифы…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            plans.items.forEach { plan ->
                Panel {
                    Text("${plan.months} мес.", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(money(plan.amountMinor, plan.currency))
                    if (plan.discountPercent > 0) Text("Скидка ${plan.discountPercent}%", color = MaterialTheme.colorScheme.primary)
                    // Paying goes through the link the server gives.
                    PrimaryButton("Оплатить", { onOpenUrl(plans.payUrl) })
                }
            }
        }
        // An empty lambda is passed as the dismiss action here, unlike the home and profile tabs.
        MessageLine(state.message) {}
    }
}

/** A tappable profile row with an icon. */
@Composable private fun LinkRow(icon: ImageVector, text: String, onClick: () -> Unit) {
    // clip comes before background and clickable, so both follow the rounded corners; padding
    // comes after clickable, so the whole padded row is the tap target.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the icon as decorative; the text beside it labels the
        // row.
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Text(text)
    }
}

/**
 * Shows who is signed in, the Telegram sign-in or its waiting state for guests, and link rows for
 * devices, payments, support, news and logout.
 */
@Composable fun ProfileScreen(
    state: UiState,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
    onOpenDevices: () -> Unit,
    onOpenPayments: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onLogout: () -> Unit,
    onDismiss: () -> Unit,
) {
    val account = state.account
    // A signed-in account; null for a guest.
    val member = account?.takeIf { !it.guest }
    ScreenColumn("Профиль") {
        Panel {
            // The name falls back to the username when displayName is blank, and to "Гость" for
            // guests or a missing account. Example: displayName "" and username "user1" show
            // "user1".
            Text(
                member?.let { m -> m.displayName.ifBlank { m.username } } ?: "Гость",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // Guests get a sign-in hint; members get an @username line only when the username is
            // not blank.
            if (member == null) {
                Text("Войдите через Telegram, чтобы сохранить подписку.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else if (member.username.isNotBlank()) {
                Text("@${member.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (member == null) {
            // While a Telegram confirmation is pending, a spinner and a cancel button replace the
            // sign-in button.
            if (state.waitingForTelegram) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("Ждём подтверждение в Telegram")
                }
                TextButton(onCancelLogin, content = mainCancelText)
            } else {
                PrimaryButton("Войти через Telegram", onLogin, busy = state.busy)
            }
        }
        LinkRow(Icons.Filled.Devices, "Устройства", onOpenDevices)
        LinkRow(Icons.Filled.Payments, "Платежи", onOpenPayments)
        // With no account loaded, the support and news rows pass an empty string to onOpenUrl.
        LinkRow(Icons.Filled.SupportAgent, "Поддержка") { onOpenUrl(account?.supportUrl.orEmpty()) }
        LinkRow(Icons.Filled.Campaign, "Новости") { onOpenUrl(account?.newsUrl.orEmpty()) }
        // The logout row is shown to guests as well as members.
        LinkRow(Icons.AutoMirrored.Filled.Logout, "Выйти", onLogout)
        MessageLine(state.message, onDismiss)
    }
}

/**
 * Lists every device of the account with a disconnect button for each, including the current one.
 */
@Composable fun DevicesScreen(state: UiState, onRevoke: (Device) -> Unit) {
    ScreenColumn("Устройства") {
        // Shows used against allowed, for example "2 из 3".
        Text("${state.devices.size} из ${state.deviceLimit}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        state.devices.forEach { device ->
            Panel {
                Text(device.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(device.platform, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (device.current) Text("Это устройство", color = MaterialTheme.colorScheme.primary)
                OutlinedButton({ onRevoke(device) }, Modifier.fillMaxWidth()) { Text("Отключить") }
            }
        }
        MessageLine(state.message) {}
    }
}

/**
 * Two server statuses map to the same paid label; any status not listed is shown unchanged.
 */
private fun statusText(status: String): String = when (status) {
    "paid", "succeeded" -> "Оплачен"
    "pending" -> "Ожидает оплаты"
    else -> status
}

/**
 * An empty list shows a single line and no panels.
 */
@Composable fun PaymentsScreen(payments: List<Payment>) {
    ScreenColumn("Платежи") {
        if (payments.isEmpty()) Text("Платежей пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
        payments.forEach { payment ->
            Panel {
                Text(money(payment.amount, payment.currency), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text("${payment.months} мес. · ${statusText(payment.status)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
