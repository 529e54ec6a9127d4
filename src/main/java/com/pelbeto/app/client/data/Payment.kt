/*
 * Immutable record of one payment: amount, currency, months, status and creation time.
 */
package com.pelbeto.app.client.data

data class Payment(
    val amount: Long,
    val currency: String,
    val months: Int,
    val status: String,
    val createdAt: Long,
)
