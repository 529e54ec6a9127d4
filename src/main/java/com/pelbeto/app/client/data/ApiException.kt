package com.pelbeto.app.client.data

import org.json.JSONObject

/**
 * Ошибка, которую вернул бэкенд. [code] — машинный код ошибки;
 * [status] — HTTP-код; [body] — тело ответа, если есть.
 */
class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val body: JSONObject? = null,
) : Exception(message)
