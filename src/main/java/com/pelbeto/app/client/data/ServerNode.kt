package com.pelbeto.app.client.data

/** Сервер (узел) из списка, который показывает приложение. */
data class ServerNode(val id: Int, val name: String, val country: String)
