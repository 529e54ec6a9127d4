package com.pelbeto.app.client.ui

import com.pelbeto.app.engine.EngineOptions

/** Navigation and side-effect requests emitted by the view model. */
sealed interface AppEvent {
  /** Start a connection with the given config and engine options. */
  data class StartConnection(val config: String, val options: EngineOptions) : AppEvent

  /** Open a URL. */
  data class OpenUrl(val url: String) : AppEvent

  /** Open the leak settings. */
  data object OpenLeakSettings : AppEvent

  /** Open the devices screen. */
  data object ShowDevices : AppEvent
}
