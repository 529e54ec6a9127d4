/*
 * Writes each emitted settings snapshot into the view model's UI state, changing only the prefs
 * field.
 */
package com.pelbeto.app.client.ui

import com.pelbeto.app.client.data.ClientPrefs
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Projects the persisted-settings flow onto [UiState.prefs]. */
internal class PrefsCollector(private val viewModel: AppViewModel) :
  FlowCollector<ClientPrefs> {
  override suspend fun emit(value: ClientPrefs) {
    // An atomic update; a concurrent write makes it retry.
    viewModel.mutableState.update { it.copy(prefs = value) }
  }
}
