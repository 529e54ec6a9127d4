package com.pelbeto.app.client.data

/** Снэпшот аккаунта, выдаваемый бэкендом. */
data class Account(
    val telegramId: Long,
    val guest: Boolean,
    val displayName: String,
    val username: String,
    val consentRequired: Boolean,
    val termsVersion: String,
    val termsUrl: String,
    val privacyUrl: String,
    val state: AccessState,
    val expiresAt: Long,
    val serverTime: Long,
    val trialAvailable: Boolean,
    val deviceLimit: Int,
    val supportUrl: String,
    val newsUrl: String,
) {
    /** Остаток доступа в секундах; 0 — если всё уже закончилось. */
    val secondsLeft: Long get() = (expiresAt - serverTime).coerceAtLeast(0L)
}
