package com.pelbeto.app.client.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.pelbeto.app.engine.EngineOptions
import com.pelbeto.app.engine.PelbeToService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Движок приложения: команды уходят в [PelbeToService], состояние приходит его рассылками.
 */
class ServiceConnectionEngine private constructor(private val context: Context) : ConnectionEngine {
    private val kept = context.getSharedPreferences(PelbeToService.PREFS, Context.MODE_PRIVATE)

    /** Starts from the state the service last kept; its detail is not kept, so it starts empty. */
    private val mutableState = MutableStateFlow(
        kept.getString(PelbeToService.EXTRA_STATE, null)?.let {
            ConnectionState(phaseOf(it), kept.getLong(PelbeToService.EXTRA_STATE_AT, 0L))
        } ?: ConnectionState(),
    )
    override val state: StateFlow<ConnectionState> = mutableState.asStateFlow()

    init {
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                mutableState.value = ConnectionState(
                    phaseOf(intent.getStringExtra(PelbeToService.EXTRA_STATE)),
                    System.currentTimeMillis(),
                    intent.getStringExtra(PelbeToService.EXTRA_DETAIL).orEmpty(),
                )
            }
        }, IntentFilter(PelbeToService.ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun start(link: String, options: EngineOptions) {
        ContextCompat.startForegroundService(context, command(PelbeToService.ACTION_START)
            .putExtra(PelbeToService.EXTRA_CONFIG, link)
            .putExtra(PelbeToService.EXTRA_OPTIONS, options.toJson().toString()))
    }

    override fun stop() {
        context.startService(command(PelbeToService.ACTION_STOP))
    }

    override fun forget() {
        kept.edit().clear().apply()
        mutableState.value = ConnectionState()
    }

    private fun command(action: String) = Intent(context, PelbeToService::class.java).setAction(action)

    companion object {
        @Volatile private var instance: ServiceConnectionEngine? = null

        /**
         * One engine per process. A different application context (a fresh one per Robolectric
         * test) gets a new engine, since the old one listens on a context that is gone.
         */
        fun get(context: Context): ServiceConnectionEngine = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.context === app } ?: ServiceConnectionEngine(app).also { instance = it }
        }

        /** An unknown or missing state counts as disconnected. */
        private fun phaseOf(state: String?): Phase = when (state) {
            PelbeToService.STATE_CONNECTING -> Phase.CONNECTING
            PelbeToService.STATE_CONNECTED -> Phase.ON
            PelbeToService.STATE_ERROR -> Phase.FAILED
            else -> Phase.OFF
        }
    }
}
