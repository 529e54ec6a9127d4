package com.pelbeto.app.client.data

/** Выданный сервером challenge «войти через Telegram». */
data class Challenge(
    val id: String,
    val botUrl: String,
    val expiresIn: Int,
    val pollInterval: Int,
)
