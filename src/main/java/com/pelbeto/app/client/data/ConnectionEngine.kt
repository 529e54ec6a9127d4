package com.pelbeto.app.client.data

import com.pelbeto.app.engine.EngineOptions
import kotlinx.coroutines.flow.StateFlow

/**
 * Движок подключения, с которым работает UI.
 *
 * [start] — подключить сервер по ссылке; [stop] — отключиться.
 */
interface ConnectionEngine {
    val state: StateFlow<ConnectionState>

    /**
     * Omitting options uses a fresh EngineOptions(), not the user's saved ClientPrefs.engine.
     */
    fun start(link: String, options: EngineOptions = EngineOptions())

    fun stop()

    /** «Забыть» сохранённое состояние движка; по умолчанию ничего не делает. */
    fun forget() = Unit
}
