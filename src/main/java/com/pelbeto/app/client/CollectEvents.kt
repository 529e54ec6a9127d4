package com.pelbeto.app.client

import androidx.navigation.NavHostController
import com.pelbeto.app.client.ui.AppEvent
import kotlinx.coroutines.flow.collectLatest

// Handles one-off view model events; a newer event cancels handling of the previous one.
internal suspend fun AppActivity.collectEvents(nav: NavHostController) {
    viewModel.events.collectLatest { event ->
        when (event) {
            is AppEvent.OpenUrl -> open(event.url)
            is AppEvent.StartConnection -> prepareConnection(event.config, event.options)
            // The "devices" route must exist in the navigation graph, or navigate throws
            // IllegalArgumentException.
            AppEvent.ShowDevices -> nav.navigate(AppActivity.DEVICES)
            AppEvent.OpenLeakSettings -> openLeakSettings()
        }
    }
}
