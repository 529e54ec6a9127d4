/*
 * Immutable plan record: code, months and days, amount, currency and discount percent.
 */
package com.pelbeto.app.client.data

data class Plan(
    val code: String,
    val months: Int,
    val days: Int,
    val amountMinor: Long,
    val currency: String,
    val discountPercent: Int,
)
