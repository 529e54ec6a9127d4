package com.pelbeto.app.client.data

/** Theme selection. */
enum class ThemeMode { DARK, LIGHT, SYSTEM }
