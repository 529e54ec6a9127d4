/*
 * Seven states whose declaration order fixes each constant's ordinal.
 */
package com.pelbeto.app.client.ui

enum class Stage { LOADING, ONBOARDING, LOGIN, CONSENT, TRIAL, MAIN, FAILURE }
