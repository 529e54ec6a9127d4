/*
 * Holds one immutable snapshot of what the client screens draw: stage, account, devices, servers,
 * plans, payments, connection status, preferences and installed apps. As a data class it is
 * updated through copy() with only the changed fields, giving a new value that compares by
 * content.
 */
package com.pelbeto.app.client.ui

import com.pelbeto.app.client.data.Account
import com.pelbeto.app.client.data.ClientPrefs
import com.pelbeto.app.client.data.ConnectionState
import com.pelbeto.app.client.data.Device
import com.pelbeto.app.client.data.InstalledApp
import com.pelbeto.app.client.data.Payment
import com.pelbeto.app.client.data.PlanList
import com.pelbeto.app.client.data.ServerNode

/**
 * The defaults give the starting state: stage LOADING, null account and plans, empty lists, every
 * flag false, empty message and failure texts, and a device limit of 2.
 */
data class UiState(
    val stage: Stage = Stage.LOADING,
    val account: Account? = null,
    val devices: List<Device> = emptyList(),
    val deviceLimit: Int = 2,
    val servers: List<ServerNode> = emptyList(),
    val plans: PlanList? = null,
    val payments: List<Payment> = emptyList(),
    val waitingForTelegram: Boolean = false,
    val busy: Boolean = false,
    val preparing: Boolean = false,
    val connection: ConnectionState = ConnectionState(),
    val message: String = "",
    val failure: String = "",
    val prefs: ClientPrefs = ClientPrefs(),
    val apps: List<InstalledApp> = emptyList(),
)
