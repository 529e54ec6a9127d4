package com.pelbeto.app.client.data

import android.content.Context

/**
 * Секреты клиента (refresh-токен, незавершённый вход) в приватном файле приложения.
 * Запись синхронная (commit), так что чтение сразу после неё видит новое значение.
 */
class SecureVault(context: Context) {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun read(key: String): String? = prefs.getString(key, null)

    /** null удаляет ключ. */
    fun write(key: String, value: String?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.commit()
    }

    private companion object {
        const val FILE = "secure_vault"
    }
}
