package com.pelbeto.app.engine

/**
 * Which apps go through the tunnel: all of them, only the selected ones, or all but the selected.
 */
enum class AppsMode { ALL, ONLY_SELECTED, EXCEPT_SELECTED }
