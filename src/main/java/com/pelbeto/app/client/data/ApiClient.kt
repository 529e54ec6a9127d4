/*
 * Sends JSON requests to the account server and turns each response into a data object. Every
 * public method names a method, path and parse lambda and hands them to call, which runs on
 * Dispatchers.IO. call attaches the stored access token and, on a 401 with code token_expired,
 * gets a new token from refresh and retries once. refresh runs under a mutex so that concurrent
 * callers share one refresh. send does the raw HTTP exchange and turns every failure into
 * ApiException, and keep writes both tokens into the TokenStore, the state all of these share.
 */
package com.pelbeto.app.client.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Клиент сервера аккаунтов: JSON по HTTP(S), запросы в [Dispatchers.IO].
 * Любой сбой — [ApiException]; нет связи — код `network`. Истёкший access-токен
 * один раз обновляется по refresh-токену, и запрос повторяется.
 */
class ApiClient(private val baseUrl: String, private val tokens: TokenStore) {

    /**
     * Serializes refresh, so several requests holding the same expired token cause only one
     * /auth/refresh call; the others find the new token once they get the lock.
     */
    private val refreshing = Mutex()

    /** Сессия есть, пока сохранён refresh-токен. */
    fun hasSession(): Boolean = tokens.refreshToken != null

    /**
     * After this, hasSession is false, and any authenticated call reaches refresh(null), which
     * throws invalid_token because no refresh token is left.
     */
    fun clearTokens() {
        tokens.accessToken = null
        tokens.refreshToken = null
    }

    /**
     * This call needs no token, and the response must carry both accessToken and refreshToken:
     * keep reads them with getString, so a missing one surfaces as bad_response.
     */
    suspend fun startGuest(
        legalVersion: String,
        deviceKey: String,
        installationId: String,
        deviceName: String,
        hardwareKey: String,
    ) = call("POST", "/auth/guest", JSONObject()
        .put("legalVersion", legalVersion)
        .put("deviceKey", deviceKey)
        .put("installationId", installationId)
        .put("deviceName", deviceName)
        .put("hardwareKey", hardwareKey), auth = false, parse = ::keep)

    /**
     * Fields read with getX are required, and one missing field fails the whole call as
     * bad_response; optString and optLong fields fall back to an empty string or 0.
     */
    suspend fun me(): Account = call("GET", "/me") { o ->
        Account(
            telegramId = o.getLong("telegramId"),
            guest = o.getBoolean("guest"),
            displayName = o.optString("displayName"),
            username = o.optString("username"),
            consentRequired = o.getBoolean("consentRequired"),
            termsVersion = o.optString("termsVersion"),
            termsUrl = o.optString("termsUrl"),
            privacyUrl = o.optString("privacyUrl"),
            state = AccessState.parse(o.getString("state")),
            expiresAt = o.optLong("expiresAt"),
            serverTime = o.getLong("serverTime"),
            trialAvailable = o.getBoolean("trialAvailable"),
            deviceLimit = o.getInt("deviceLimit"),
            supportUrl = o.optString("supportUrl"),
            newsUrl = o.optString("newsUrl"),
        )
    }

    /**
     * The challenge is declared as S256, so codeChallenge must be the SHA-256 form of the verifier
     * that exchangeChallenge later sends.
     */
    suspend fun createChallenge(codeChallenge: String, deviceName: String): Challenge =
        call("POST", "/auth/challenges", JSONObject()
            .put("codeChallenge", codeChallenge)
            .put("method", "S256")
            .put("deviceName", deviceName), auth = false) {
            Challenge(it.getString("id"), it.getString("botUrl"), it.getInt("expiresIn"), it.getInt("pollInterval"))
        }

    /** false — вход в боте ещё не подтверждён; true — подтверждён, токены сохранены. */
    suspend fun exchangeChallenge(id: String, verifier: String): Boolean =
        call("POST", "/auth/challenges/$id/exchange", JSONObject().put("verifier", verifier), auth = false) {
            // The presence of accessToken is the only sign of confirmation; without it the method
            // returns false and the stored tokens stay as they were, so the caller can poll again.
            it.has("accessToken").also { confirmed -> if (confirmed) keep(it) }
        }

    suspend fun plans(): PlanList = call("GET", "/plans") { o ->
        PlanList(o.items {
            // discountPercent is optional and reads as 0 when absent; all other plan fields are
            // required.
            Plan(it.getString("code"), it.getInt("months"), it.getInt("days"), it.getLong("amountMinor"),
                it.getString("currency"), it.optInt("discountPercent"))
        }, o.getString("payUrl"))
    }

    suspend fun servers(): List<ServerNode> = call("GET", "/servers") { o ->
        o.items { ServerNode(it.getInt("id"), it.getString("name"), it.getString("country")) }
    }

    suspend fun payments(): List<Payment> = call("GET", "/payments") { o ->
        o.items {
            Payment(it.getLong("amount"), it.getString("currency"), it.getInt("months"), it.getString("status"),
                it.getLong("createdAt"))
        }
    }

    /** Устройства аккаунта; у устройства этой установки `current` = true. */
    suspend fun devices(installationId: String): DeviceList =
        call("GET", "/devices?installationId=" + URLEncoder.encode(installationId, "UTF-8")) { o ->
            DeviceList(o.items(::device), o.getInt("limit"))
        }

    /**
     * The response is mapped with the same device function as the entries of the devices list.
     */
    suspend fun registerDevice(installationId: String, deviceName: String): Device =
        call("POST", "/devices", JSONObject()
            .put("installationId", installationId)
            .put("name", deviceName)
            .put("platform", "android"), parse = ::device)

    /** Конфигурация движка для устройства — текст JSON. */
    suspend fun config(deviceId: Int): String = call("GET", "/devices/$deviceId/config") { it.toString() }

    /**
     * The empty parse lambda means only the status matters: any 2xx counts as success, and a blank
     * body is accepted because send turns it into an empty object.
     */
    suspend fun revokeDevice(id: Int) = call("DELETE", "/devices/$id") {}

    suspend fun acceptTerms(version: String) = call("POST", "/legal/accept", JSONObject().put("version", version)) {}

    suspend fun startTrial() = call("POST", "/trial") {}

    /** Завершает сессию на сервере; локальные токены стирает [clearTokens]. */
    suspend fun logout() = call("POST", "/auth/logout") {}

    // --- внутреннее ---

    /**
     * Один запрос с токеном доступа: без него или на ответ 401 `token_expired` токены
     * обновляются один раз. Ответ, который не удалось разобрать, — код `bad_response`.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        parse: (JSONObject) -> T,
    ): T = withContext(Dispatchers.IO) {
        // Calls without auth send no token and are never retried.
        val answer = if (!auth) {
            send(method, path, body, null)
        } else {
            // With no access token stored, one is fetched before the first send.
            val token = tokens.accessToken ?: refresh(null)
            try {
                send(method, path, body, token)
            } catch (e: ApiException) {
                // Only this exact status and code pair triggers a retry. If the retried send also
                // fails, that error propagates, so there is at most one retry.
                if (e.status != 401 || e.code != "token_expired") throw e
                // The token that failed is passed as stale, so if another coroutine has already
                // refreshed, its token is reused instead of refreshing again.
                send(method, path, body, refresh(token))
            }
        }
        // Only JSONException from the parser becomes bad_response, reported with status 200 and
        // the raw answer attached.
        try {
            parse(answer)
        } catch (e: JSONException) {
            throw ApiException(200, "bad_response", "Сервер прислал непонятный ответ.", answer)
        }
    }

    /** Новый access-токен; если другой запрос уже обновил [stale], берётся его результат. */
    private suspend fun refresh(stale: String?): String = refreshing.withLock {
        // A stored token that differs from stale means someone refreshed while this caller waited.
        // Example: stale "a", stored "b" returns "b" with no request; with stale null, any stored
        // token is returned.
        tokens.accessToken?.takeIf { it != stale }?.let { return@withLock it }
        val refresh = tokens.refreshToken
            ?: throw ApiException(401, "invalid_token", "Сессия завершена. Войдите снова.")
        // The refresh request carries no bearer header, and keep stores the new refresh token as
        // well as the access token.
        keep(send("POST", "/auth/refresh", JSONObject().put("refreshToken", refresh), null))
        // keep has just stored this value from the response.
        tokens.accessToken!!
    }

    /**
     * A response lacking either field throws JSONException, which call reports as bad_response.
     */
    private fun keep(o: JSONObject) {
        tokens.accessToken = o.getString("accessToken")
        tokens.refreshToken = o.getString("refreshToken")
    }

    private fun send(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        // baseUrl is joined to the path as is; each path here starts with a slash.
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, which matches the declared charset.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request; connection errors and timeouts raise
            // IOException here.
            val status = conn.responseCode
            // Error bodies come from errorStream, which may be null; the text is then empty.
            val text = (if (status < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A blank body becomes an empty object, so bodiless 2xx replies still parse; text that
            // is not JSON becomes null.
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
            if (status in 200..299) {
                return json ?: throw ApiException(status, "bad_response", "Сервер прислал непонятный ответ.")
            }
            // Code and message come from the body when present. Example: a 503 with no JSON gives
            // code http_503 and message "Ошибка сервера (503).".
            throw ApiException(
                status,
                json?.optString("code").orEmpty().ifEmpty { "http_$status" },
                json?.optString("message").orEmpty().ifEmpty { "Ошибка сервера ($status)." },
                json,
            )
        } catch (e: IOException) {
            // Status 0 marks that no HTTP response arrived; SocketTimeoutException is an
            // IOException, so timeouts land here too.
            throw ApiException(0, "network", "Нет соединения с сервером.", null)
        } finally {
            // The connection is released on every path, whether the call returns or throws.
            conn.disconnect()
        }
    }

    /**
     * isNull is true both for a JSON null and for a missing key, so lastSeenAt is null in either
     * case; current defaults to false.
     */
    private fun device(o: JSONObject) = Device(
        id = o.getInt("id"),
        name = o.getString("name"),
        platform = o.optString("platform"),
        createdAt = o.getLong("createdAt"),
        lastSeenAt = if (o.isNull("lastSeenAt")) null else o.getLong("lastSeenAt"),
        current = o.optBoolean("current"),
    )

    /**
     * A response must have an items array; an empty array gives an empty list.
     */
    private fun <T> JSONObject.items(map: (JSONObject) -> T): List<T> {
        val array = getJSONArray("items")
        return (0 until array.length()).map { map(array.getJSONObject(it)) }
    }

    private companion object {
        /**
         * Applied separately to connecting and to reading, so one request can wait up to about 30
         * seconds.
         */
        const val TIMEOUT_MS = 15_000
    }
}
