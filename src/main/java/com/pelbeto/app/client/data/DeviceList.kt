/*
 * Pairs a list of Device records with a separate integer limit.
 */
package com.pelbeto.app.client.data

data class DeviceList(val items: List<Device>, val limit: Int)
