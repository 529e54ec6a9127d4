package com.pelbeto.app.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Параметры движка: режим маршрутизации, MTU, DNS, IPv6 и правила для приложений.
 */
data class EngineOptions(
    val mode: RouteMode = RouteMode.TUNNEL,
    val mtu: Int = 1500,
    val dns: String = "1.1.1.1",
    val ipv6: Boolean = false,
    /** Package names the [appsMode] rule applies to. */
    val apps: Set<String> = emptySet(),
    val appsMode: AppsMode = AppsMode.ALL,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("mode", mode.name)
        .put("mtu", mtu)
        .put("dns", dns)
        .put("ipv6", ipv6)
        .put("apps", JSONArray(apps.toList()))
        .put("appsMode", appsMode.name)

    companion object {
        /**
         * A null object gives all defaults. Each field falls back separately: a missing field
         * takes its default, and an enum not exactly matching a name, as toJson writes it, too.
         */
        fun fromJson(o: JSONObject?): EngineOptions {
            if (o == null) return EngineOptions()
            val defaults = EngineOptions()
            val apps = o.optJSONArray("apps")
            return EngineOptions(
                mode = RouteMode.entries.firstOrNull { it.name == o.optString("mode") } ?: defaults.mode,
                mtu = o.optInt("mtu", defaults.mtu),
                dns = o.optString("dns", defaults.dns),
                ipv6 = o.optBoolean("ipv6", defaults.ipv6),
                apps = if (apps == null) defaults.apps else (0 until apps.length()).map(apps::getString).toSet(),
                appsMode = AppsMode.entries.firstOrNull { it.name == o.optString("appsMode") } ?: defaults.appsMode,
            )
        }
    }
}
