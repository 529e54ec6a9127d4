/*
 * A stand-in for the account server, which can't be had here: small, in memory, for tests and the
 * start command (main). It answers ApiClient under /api/app/v1 by the rules the app relies on:
 * guest once per device or hardware key, consent by legal version, one trial of three calendar days
 * (UTC) counting today, a device limit, configs only with access, PKCE (S256) sign-in, refresh and
 * logout. The page /bot/{id} plays the Telegram bot; a plain TCP listener on 127.0.0.1 plays the VPN
 * server configs point at. It answers unpaid: no payment exists unless a test calls addPayment.
 */
package com.pelbeto.app.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread

class AccountServer(
    /** Current version of the legal documents: consent is required until an account accepts it. */
    val legalVersion: String = "app-2026-11-03-2",
) : AutoCloseable {
    /** Lifetime of an access token, seconds (server clock). */
    @Volatile var accessTtl: Long = 600

    /** Devices one account may have. */
    @Volatile var deviceLimit: Int = 2

    /** Server time, epoch seconds. Setting it shifts the clock, which keeps running from there. */
    var now: Long
        get() = System.currentTimeMillis() / 1000 + shift
        set(value) { shift = value - System.currentTimeMillis() / 1000 }

    @Volatile private var shift = 0L

    private lateinit var http: HttpServer
    private lateinit var vpn: ServerSocket

    private class Account(val telegramId: Long, val name: String, var terms: String) {
        var trialUntil = 0L
        var paidUntil = 0L
        val devices = mutableListOf<Device>()
        val payments = JSONArray()
    }

    private class Device(val id: Int, val installationId: String, val name: String, val createdAt: Long)

    private class Session(val account: Account, var accessUntil: Long = 0, var ended: Boolean = false)

    private class Challenge(val codeChallenge: String, val expiresAt: Long, var account: Account? = null)

    private class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private val accounts = mutableListOf<Account>()
    private val guestKeys = mutableSetOf<String>()
    private val byAccess = mutableMapOf<String, Session>()
    private val byRefresh = mutableMapOf<String, Session>()
    private val challenges = mutableMapOf<String, Challenge>()
    private var nextDeviceId = 1

    private val root get() = "http://127.0.0.1:${http.address.port}"

    /** Base URL of the API, like http://127.0.0.1:PORT/api/app/v1. */
    val url: String get() = root + API

    /** Starts listening on 127.0.0.1:[port] (0 = a free port). */
    fun start(port: Int = 0): AccountServer {
        val listener = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        vpn = listener
        thread(isDaemon = true, name = "stub-vpn") {
            while (!listener.isClosed) runCatching { listener.accept().close() }
        }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext(API) { api(it) }
        http.createContext("/") { page(it) }
        http.start()
        return this
    }

    override fun close() {
        http.stop(0)
        vpn.close()
    }

    /** Test hook: a paid payment for the newest account (or [telegramId]'s), with paid access. */
    @Synchronized
    fun addPayment(months: Int = 1, amountMinor: Long = 29_900, telegramId: Long? = null) {
        val a = if (telegramId == null) accounts.last() else accounts.first { it.telegramId == telegramId }
        a.paidUntil = maxOf(a.paidUntil, now) + months * 30 * DAY
        a.payments.put(JSONObject().put("amount", amountMinor).put("currency", "RUB").put("months", months)
            .put("status", "paid").put("createdAt", now))
    }

    /** Test hook: ends every session; their tokens then answer 401 session_revoked. */
    @Synchronized
    fun revokeSessions() {
        byRefresh.values.forEach { it.ended = true }
    }

    private fun api(ex: HttpExchange) = synchronized(this) {
        val (status, body) = try {
            200 to route(ex)
        } catch (e: Refusal) {
            e.status to JSONObject().put("code", e.code).put("message", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("code", "bad_request").put("message", "Некорректный запрос.")
        }
        reply(ex, status, body.toString(), "application/json")
    }

    private fun route(ex: HttpExchange): JSONObject {
        val input = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val path = ex.requestURI.path.removePrefix(API)
        // The part after "devices" or "challenges" is an id: "GET /devices/{}/config".
        val id = Regex("/(?:devices|challenges)/([^/]+)").find(path)?.groupValues?.get(1)
        val key = ex.requestMethod + " " + if (id == null) path else path.replaceFirst("/$id", "/{}")
        val caller by lazy { session(ex) }
        return when (key) {
            "POST /auth/guest" -> guest(input)
            "POST /auth/refresh" -> {
                val s = byRefresh[input.optString("refreshToken")] ?: refuse(401, "invalid_token", INVALID)
                if (s.ended) refuse(401, "session_revoked", REVOKED)
                issue(s)
            }
            "POST /auth/challenges" -> {
                val cid = UUID.randomUUID().toString()
                challenges[cid] = Challenge(input.getString("codeChallenge"), now + CHALLENGE_TTL)
                JSONObject().put("id", cid).put("botUrl", "$root/bot/$cid")
                    .put("expiresIn", CHALLENGE_TTL).put("pollInterval", 1)
            }
            "POST /auth/challenges/{}/exchange" -> exchange(id.orEmpty(), input.optString("verifier"))
            "POST /auth/logout" -> JSONObject().also { caller.ended = true }
            "GET /me" -> account(caller.account)
            "POST /legal/accept" -> account(caller.account.apply { terms = input.getString("version") })
            "POST /trial" -> trial(caller.account)
            "GET /plans" -> JSONObject().put("payUrl", "$root/pay").put("items", JSONArray()
                .put(plan("month", 1, 30, 29_900, 0))
                .put(plan("quarter", 3, 90, 80_700, 10))
                .put(plan("year", 12, 365, 269_100, 25)))
            "GET /servers" -> JSONObject().put("items", JSONArray()
                .put(JSONObject().put("id", 1).put("name", "Нидерланды").put("country", "NL"))
                .put(JSONObject().put("id", 2).put("name", "Германия").put("country", "DE")))
            "GET /payments" -> JSONObject().put("items", caller.account.payments)
            "GET /devices" -> devices(caller.account, query(ex)["installationId"])
            "POST /devices" -> register(caller.account, input)
            "GET /devices/{}/config" -> config(caller.account, id)
            "DELETE /devices/{}" -> JSONObject().also { caller.account.devices.remove(device(caller.account, id)) }
            else -> refuse(404, "not_found", "Нет такого запроса.")
        }
    }

    private fun session(ex: HttpExchange): Session {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val s = byAccess[token] ?: refuse(401, "invalid_token", INVALID)
        if (s.ended) refuse(401, "session_revoked", REVOKED)
        if (s.accessUntil <= now) refuse(401, "token_expired", "Срок действия токена истёк.")
        return s
    }

    /** New tokens for [s]; its earlier tokens stop working. */
    private fun issue(s: Session): JSONObject {
        byAccess.values.removeAll { it === s }
        byRefresh.values.removeAll { it === s }
        val access = token().also { byAccess[it] = s }
        val refresh = token().also { byRefresh[it] = s }
        s.accessUntil = now + accessTtl
        return JSONObject().put("accessToken", access).put("refreshToken", refresh).put("expiresIn", accessTtl)
    }

    private fun guest(input: JSONObject): JSONObject {
        val keys = listOf(input.getString("deviceKey"), input.optString("hardwareKey")).filter { it.isNotBlank() }
        if (keys.any { it in guestKeys }) {
            refuse(409, "guest_used", "Гостевой доступ на этом устройстве уже использован. Войдите через Telegram.")
        }
        guestKeys += keys
        val account = Account(0, "Гость", input.optString("legalVersion")).also { accounts += it }
        return issue(Session(account))
    }

    private fun exchange(id: String, verifier: String): JSONObject {
        val c = challenges[id] ?: refuse(404, "challenge_not_found", "Запрос на вход не найден. Попробуйте снова.")
        if (c.expiresAt <= now) refuse(410, "challenge_expired", "Время подтверждения истекло. Попробуйте снова.")
        if (s256(verifier) != c.codeChallenge) refuse(400, "invalid_verifier", "Не удалось подтвердить вход.")
        val account = c.account ?: return JSONObject().put("status", "pending")
        challenges.remove(id)
        return issue(Session(account))
    }

    private fun state(a: Account): String = when {
        a.paidUntil > now -> "active"
        a.trialUntil > now -> "trial"
        a.paidUntil > 0 || a.trialUntil > 0 -> "expired"
        else -> "none"
    }

    private fun account(a: Account): JSONObject = JSONObject()
        .put("telegramId", a.telegramId)
        .put("guest", a.telegramId == 0L)
        .put("displayName", a.name)
        .put("username", if (a.telegramId == 0L) "" else "user${a.telegramId}")
        .put("consentRequired", a.terms != legalVersion)
        .put("termsVersion", legalVersion)
        .put("termsUrl", "$root/legal/terms")
        .put("privacyUrl", "$root/legal/privacy")
        .put("state", state(a))
        .put("expiresAt", maxOf(a.paidUntil, a.trialUntil))
        .put("serverTime", now)
        .put("trialAvailable", a.trialUntil == 0L && a.paidUntil == 0L)
        .put("deviceLimit", deviceLimit)
        .put("supportUrl", "$root/support")
        .put("newsUrl", "$root/news")

    /** One trial per account: three calendar days (UTC) counting today, so it ends at the start of today + 3 days. */
    private fun trial(a: Account): JSONObject {
        if (a.trialUntil != 0L || a.paidUntil != 0L) refuse(409, "trial_used", "Пробный период уже использован.")
        a.trialUntil = (now / DAY + 3) * DAY
        return account(a)
    }

    private fun plan(code: String, months: Int, days: Int, amountMinor: Long, discount: Int) = JSONObject()
        .put("code", code).put("months", months).put("days", days).put("amountMinor", amountMinor)
        .put("currency", "RUB").put("discountPercent", discount)

    private fun devices(a: Account, installationId: String?) = JSONObject()
        .put("items", JSONArray(a.devices.map { device(it, installationId) }))
        .put("limit", deviceLimit)

    private fun device(d: Device, installationId: String?) = JSONObject()
        .put("id", d.id).put("name", d.name).put("platform", "android")
        .put("createdAt", d.createdAt).put("lastSeenAt", JSONObject.NULL)
        .put("current", d.installationId == installationId)

    private fun device(a: Account, id: String?): Device =
        a.devices.find { it.id == id?.toIntOrNull() } ?: refuse(404, "device_not_found", "Устройство не найдено.")

    /** The same installation gets its device back; a new one counts against the limit. */
    private fun register(a: Account, input: JSONObject): JSONObject {
        val installationId = input.getString("installationId")
        a.devices.find { it.installationId == installationId }?.let { return device(it, installationId) }
        if (a.devices.size >= deviceLimit) {
            refuse(409, "device_limit_reached", "Достигнут лимит устройств ($deviceLimit). Отключите одно из них.")
        }
        val d = Device(nextDeviceId++, installationId, input.optString("name", "Android"), now)
        a.devices += d
        return device(d, installationId)
    }

    private fun config(a: Account, id: String?): JSONObject {
        val d = device(a, id)
        if (state(a) != "active" && state(a) != "trial") refuse(403, "no_access", "Нет доступа: оформите подписку.")
        val settings = JSONObject().put("address", "127.0.0.1").put("port", vpn.localPort)
            .put("id", UUID.nameUUIDFromBytes("device-${d.id}".toByteArray()).toString())
        return JSONObject().put("outbounds", JSONArray()
            .put(JSONObject().put("protocol", "vless").put("tag", "proxy").put("settings", settings)))
    }

    /** Pages outside the API; /bot/{id}?telegramId=&name= plays the Telegram bot and confirms the challenge. */
    private fun page(ex: HttpExchange) = synchronized(this) {
        val path = ex.requestURI.path
        val c = challenges[path.removePrefix("/bot/")]?.takeIf { it.expiresAt > now }
        val text = when {
            !path.startsWith("/bot/") -> if (path == "/pay") "Оплата здесь не проводится." else "NOOKAT $path"
            c == null -> "Запрос на вход не найден или истёк."
            else -> {
                val q = query(ex)
                val telegramId = q["telegramId"]?.toLongOrNull() ?: TELEGRAM_ID
                c.account = accounts.find { it.telegramId == telegramId }
                    ?: Account(telegramId, q["name"] ?: "Telegram $telegramId", "").also { accounts += it }
                "Вход подтверждён. Вернитесь в приложение."
            }
        }
        val html = "<!doctype html><meta charset=\"utf-8\"><title>NOOKAT</title><p>$text</p>"
        reply(ex, if (path.startsWith("/bot/") && c == null) 404 else 200, html, "text/html")
    }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun reply(ex: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun token() = UUID.randomUUID().toString()

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun refuse(status: Int, code: String, message: String): Nothing = throw Refusal(status, code, message)

    private companion object {
        const val API = "/api/app/v1"
        const val DAY = 86_400L
        const val CHALLENGE_TTL = 300
        const val TELEGRAM_ID = 100_001L
        const val INVALID = "Сессия недействительна. Войдите снова."
        const val REVOKED = "Сессия завершена."
    }
}

/** Runs the stand-in on the port given (default 8080) and prints its base URL. */
fun main(args: Array<String>) {
    println(AccountServer().start(args.firstOrNull()?.toInt() ?: 8080).url)
}
