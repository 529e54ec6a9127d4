/*
 * Maps backend access-state strings to fixed states and marks which grant access.
 */
package com.pelbeto.app.client.data

/** Состояние доступа: NONE | TRIAL | ACTIVE | EXPIRED | BLOCKED. */
enum class AccessState {
    NONE, TRIAL, ACTIVE, EXPIRED, BLOCKED;

    val hasAccess: Boolean get() = this == TRIAL || this == ACTIVE

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other string, such as "Active", becomes
         * NONE.
         */
        fun parse(value: String): AccessState = when (value) {
            "trial" -> TRIAL
            "active" -> ACTIVE
            "expired" -> EXPIRED
            "blocked" -> BLOCKED
            else -> NONE
        }
    }
}
