package com.pelbeto.app.engine

/**
 * TUNNEL opens the VPN interface; PROXY opens none, and the service passes descriptor 0 to the core.
 */
enum class RouteMode { TUNNEL, PROXY }
