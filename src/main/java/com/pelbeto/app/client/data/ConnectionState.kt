package com.pelbeto.app.client.data

/**
 * Default is OFF at sinceMillis 0 with an empty detail.
 */
data class ConnectionState(
    val phase: Phase = Phase.OFF,
    /** Момент (мс), когда достигнута текущая фаза. */
    val sinceMillis: Long = 0L,
    /** Короткое пояснение для UI. */
    val detail: String = "",
)
