/*
 * Writes each collected connection state into the view model's UI state, keeping all other fields.
 */
package com.pelbeto.app.client.ui

import com.pelbeto.app.client.data.ConnectionState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Projects the connection-state stream onto [UiState.connection]. */
internal class ConnectionStateCollector(private val viewModel: AppViewModel) :
  FlowCollector<ConnectionState> {
  override suspend fun emit(value: ConnectionState) {
    // The update call retries when another writer changes the state at the same time, so that
    // change is kept.
    viewModel.mutableState.update { it.copy(connection = value) }
  }
}
