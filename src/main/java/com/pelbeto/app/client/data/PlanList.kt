package com.pelbeto.app.client.data

/** Тарифы и страница оплаты, как их отдаёт сервер аккаунтов. */
data class PlanList(val items: List<Plan>, val payUrl: String)
