/*
 * Immutable value record for one device, with an optional last-seen time.
 */
package com.pelbeto.app.client.data

data class Device(
    val id: Int,
    val name: String,
    val platform: String,
    val createdAt: Long,
    val lastSeenAt: Long?,
    val current: Boolean,
)
