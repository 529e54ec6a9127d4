package com.pelbeto.app.client.ui

/** Which settings dialog is open. */
internal enum class SettingsDialog {
  /**
   * Each constant stands for one dialog that the settings screen can open.
   */
  MODE, APPS_MODE, DNS, MTU, THEME, DIRECT, BLOCK
}
