/*
 * Defines the fixed set of app tabs, each pairing a route string with a displayed Russian label
 * and a Material filled icon.
 */
package com.pelbeto.app.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each constant's ordinal and the order that entries or values() return,
 * so reordering the constants reorders any list built from them.
 */
enum class Tab(val route: String, val title: String, val icon: ImageVector) {
    HOME("home", "Главная", Icons.Filled.Home),
    SETTINGS("settings", "Настройки", Icons.Filled.Settings),
    PLANS("plans", "Подписка", Icons.Filled.CreditCard),
    PROFILE("profile", "Профиль", Icons.Filled.Person),
}
