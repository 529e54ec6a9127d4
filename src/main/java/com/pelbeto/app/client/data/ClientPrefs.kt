/*
 * Stores client preferences as a JSON string. toJson writes the engine options, the autoConnect
 * flag and the theme name; fromJson reads them back and uses defaults for anything missing or
 * unreadable.
 */
package com.pelbeto.app.client.data

import com.pelbeto.app.engine.EngineOptions
import org.json.JSONObject

/**
 * Пользовательские настройки клиента: параметры движка, автоподключение и тема.
 */
data class ClientPrefs(
    val engine: EngineOptions = EngineOptions(),
    val autoConnect: Boolean = false,
    val theme: ThemeMode = ThemeMode.DARK,
) {
    fun toJson(): String = JSONObject()
        .put("engine", engine.toJson())
        .put("autoConnect", autoConnect)
        .put("theme", theme.name)
        .toString()

    companion object {
        fun fromJson(text: String?): ClientPrefs {
            if (text == null) return ClientPrefs()
            // Malformed text gives default preferences instead of throwing.
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return ClientPrefs()
            // A theme name that is unknown or absent falls back to DARK.
            return ClientPrefs(
                engine = EngineOptions.fromJson(o.optJSONObject("engine")),
                autoConnect = o.optBoolean("autoConnect", false),
                theme = ThemeMode.entries.firstOrNull { it.name == o.optString("theme") } ?: ThemeMode.DARK,
            )
        }
    }
}
