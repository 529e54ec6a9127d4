/*
 * Four phases, declared in order: OFF, CONNECTING, ON, then FAILED.
 */
package com.pelbeto.app.client.data

enum class Phase { OFF, CONNECTING, ON, FAILED }
