/*
 * Runs an embedded libv2ray core behind an Android VpnService. A start intent carries a JSON
 * config and route options and is handled on a single-thread worker, while stop, revoke and
 * timeout work runs on a separate control thread. Each start captures a generation number, and
 * only a run whose number still matches may report connected or error; a superseded run stays
 * silent and only releases what it opened. Progress is written by mark to a stage file, the core's
 * error log is redirected to a file, and both feed the error details. Every state change goes out
 * as a package-local broadcast and is also saved in shared preferences with a timestamp.
 */
package com.pelbeto.app.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.pelbeto.app.R
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONObject

class PelbeToService : VpnService() {
    /**
     * Handed to newCoreController; it only logs status messages cut to 200 characters and returns
     * 0 from every callback.
     */
    private inner class CoreEvents : CoreCallbackHandler {
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0
        override fun onEmitStatus(code: Long, message: String?): Long {
            Log.d(TAG, "core status $code ${message.orEmpty().take(200)}")
            return 0
        }
    }

    /**
     * core and tunnel are shared by the worker and control threads; stopCore and closeTunnel
     * release them and set them to null.
     */
    @Volatile private var core: CoreController? = null
    @Volatile private var tunnel: ParcelFileDescriptor? = null
    /**
     * control serialises stop, revoke and timeout work. worker runs starts and is replaced by
     * abortStart, because shutdownNow leaves the old executor unusable.
     */
    private val control = Executors.newSingleThreadExecutor()
    @Volatile private var worker: ExecutorService = Executors.newSingleThreadExecutor()
    /** Bumped on every start, stop and revoke so that a stale start run reports nothing. */
    @Volatile private var generation = 0
    /**
     * The timeout fires on the main looper and hops to the control thread, so abortStart never
     * runs on the worker it abandons.
     */
    private val timeouts = Handler(Looper.getMainLooper())
    private val startTimeout = Runnable { control.execute { abortStart() } }
    /**
     * stage names the current startup step for crash and error reports; lastReachability holds the
     * TCP probe line of the latest start and is appended to error details.
     */
    @Volatile private var stage = "idle"
    @Volatile private var lastReachability = ""
    private var fallbackHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Keeps the stage in memory and writes it with a millisecond timestamp to STAGE_FILE; a failed
     * write is ignored, so reporting never breaks startup.
     */
    private fun mark(next: String) {
        stage = next
        runCatching { File(filesDir, STAGE_FILE).writeText("$next ${System.currentTimeMillis()}") }
    }

    override fun onCreate() {
        super.onCreate()
        // Records the current stage, then hands over to the previous handler so the process still
        // crashes as usual. onDestroy puts the previous handler back.
        val fallback = Thread.getDefaultUncaughtExceptionHandler().also { fallbackHandler = it }
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                File(filesDir, CRASH_FILE).writeText("[$stage] ${Log.getStackTraceString(error).take(4000)}")
            }
            fallback?.uncaughtException(thread, error)
        }
    }

    /**
     * A blank or missing config publishes an error and stops only this startId. Options JSON that
     * fails to parse reaches fromJson as null. START_NOT_STICKY means the system does not restart
     * the service on its own after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val config = intent.getStringExtra(EXTRA_CONFIG)
                val options = EngineOptions.fromJson(intent.getStringExtra(EXTRA_OPTIONS)?.let {
                    runCatching { JSONObject(it) }.getOrNull()
                })
                if (config.isNullOrBlank()) {
                    publishState(STATE_ERROR, "Ключ не передан движку.")
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                startForeground(NOTIFICATION_ID, notification("Подключаемся…"))
                val run = ++generation
                // Re-posting resets the timer, so a second start gets a full START_TIMEOUT_MS
                // counted from now.
                timeouts.removeCallbacks(startTimeout)
                timeouts.postDelayed(startTimeout, START_TIMEOUT_MS)
                // The worker has one thread, so this start queues behind any start still running
                // on it.
                worker.execute { startEngine(config, options, startId, run) }
            }
            // The bump makes an in-flight start drop its result and close its own core and tunnel
            // in finally.
            ACTION_STOP -> {
                timeouts.removeCallbacks(startTimeout)
                generation++
                control.execute { stopEngine() }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Runs on the control thread once START_TIMEOUT_MS passes without a connected or error report.
     * With 45000 ms the detail reads 45 s. The generation bump silences the hung run, a fresh
     * worker keeps later starts from queuing behind it, shutdownNow interrupts its thread, and
     * stopEngine tears down with the same detail.
     */
    private fun abortStart() {
        val detail = "[$stage] timeout: запуск дольше ${START_TIMEOUT_MS / 1000} с" +
            lastReachability + logTail()
        publishState(STATE_ERROR, detail)
        generation++
        val stuck = worker
        worker = Executors.newSingleThreadExecutor()
        stuck.shutdownNow()
        stopEngine(STATE_ERROR, detail)
    }

    /**
     * Builds a log excerpt: the first 4 lines, "...", up to 18 lines containing a marker, "...",
     * and the last 4 lines. The marker lines are deduplicated by the text after the first "] ".
     * The joined text keeps only its last 3500 characters and gets a leading newline. An empty or
     * unreadable log gives "". A 3-line log shows every line in both the head and the tail.
     */
    private fun logTail(): String {
        val lines = runCatching { File(filesDir, LOG_FILE).readLines() }.getOrDefault(emptyList())
        if (lines.isEmpty()) return ""
        val problems = lines.filter { line -> PROBLEM_MARKERS.any { marker -> line.contains(marker) } }
        val picked = (lines.take(LOG_EDGE_LINES) + "..." + problems.distinctBy { line ->
            line.substringAfter("] ")
        }.take(LOG_PROBLEM_LINES) + "..." + lines.takeLast(LOG_EDGE_LINES)).joinToString("\n")
        return "\n" + picked.takeLast(3500)
    }

    /**
     * Reads address and port from the settings of the first outbound and times a TCP connect
     * limited to PROBE_TIMEOUT_MS. Any failure, including a config without that shape, becomes the
     * exception class name plus up to 120 characters of its message. The result always starts with
     * a newline so it can be appended to a detail.
     */
    private fun serverReachability(config: String): String = runCatching {
        val outbound = JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings")
        val host = outbound.getString("address")
        val port = outbound.getInt("port")
        Socket().use { probe ->
            val started = System.currentTimeMillis()
            probe.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS)
            "\nserver tcp: ok ${System.currentTimeMillis() - started} ms"
        }
    }.getOrElse { "\nserver tcp: ${it.javaClass.simpleName} ${it.message.orEmpty().take(120)}" }

    /**
     * Replaces any log section, sending info-level error logging to LOG_FILE (the file logTail
     * reads) with access logging off. A config that is not a JSON object is returned unchanged.
     */
    private fun withFileLog(config: String): String = runCatching {
        JSONObject(config).put("log", JSONObject()
            .put("loglevel", "info")
            .put("access", "none")
            .put("error", File(filesDir, LOG_FILE).absolutePath))
            .toString()
    }.getOrDefault(config)

    /**
     * Runs on the worker. Old crash and log files are cleared, the core environment is set up once
     * per process, any previous core is stopped, the server is probed and VPN consent is checked.
     * A tunnel is built only in TUNNEL mode and replaces the previous one; without one the core
     * gets 0 as its descriptor. Success needs both a running core and a positive probe delay; each
     * failure throws through error into the catch.
     */
    private fun startEngine(config: String, options: EngineOptions, startId: Int, run: Int) {
        var fd: ParcelFileDescriptor? = null
        var instance: CoreController? = null
        try {
            File(filesDir, CRASH_FILE).delete()
            File(filesDir, LOG_FILE).delete()
            lastReachability = ""
            mark("setup")
            publishState(STATE_CONNECTING, "Запускаем встроенный движок…")
            if (!coreReady) {
                Libv2ray.initCoreEnv(filesDir.absolutePath, "")
                coreReady = true
            }
            stopCore()
            mark("probe-server")
            lastReachability = serverReachability(config)
            mark("open-tun")
            // A non-null result means VPN consent is missing, and the service cannot ask for it,
            // so the start fails.
            if (prepare(this) != null) {
                error("Android не выдал разрешение на подключение.")
            }
            fd = if (options.mode == RouteMode.TUNNEL) openTunnel(options) else null
            tunnel?.close()
            tunnel = fd
            mark("start-core")
            instance = Libv2ray.newCoreController(CoreEvents())
            core = instance
            instance.startLoop(withFileLog(config), fd?.fd ?: 0)
            if (!instance.isRunning) error("Движок не запустился.")
            mark("probe")
            if (!tunnelHasInternet(instance)) {
                error("probe: движок запущен, интернета через сервер нет")
            }
            // A stale run that reached this point skips the announcement, and finally then stops
            // the core it started.
            if (run == generation) {
                timeouts.removeCallbacks(startTimeout)
                mark("connected")
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, notification("Подключено"))
                publishState(STATE_CONNECTED, "Подключение установлено.")
            }
        } catch (error: Exception) {
            // A superseded run reports nothing; it only releases the core and tunnel it opened
            // (finally). The rest of the cleanup belongs to whichever stop, revoke, timeout or
            // newer start bumped the generation.
            if (run != generation) return
            timeouts.removeCallbacks(startTimeout)
            Log.e(TAG, "Failed to start embedded core", error)
            stopCore()
            closeTunnel()
            // The message is cut to 180 characters, or the exception class is used when there is
            // none; the probe line and log tail follow.
            publishState(STATE_ERROR, "[$stage] ${error.message?.take(180) ?: error.javaClass.simpleName}" +
                lastReachability + logTail())
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        } finally {
            // A stop that came while this run was still opening them could not see them.
            if (run != generation) {
                runCatching { instance?.stopLoop() }
                runCatching { fd?.close() }
            }
        }
    }

    /**
     * Sets up IPv4 with a /30 address and a default route, plus the given DNS and MTU; ipv6 adds a
     * /126 address and route. ONLY_SELECTED with at least one installed package routes just those
     * apps. EXCEPT_SELECTED excludes the selection plus this app. Any other case, including
     * ONLY_SELECTED with nothing installed, excludes only this app. So this app never goes through
     * the tunnel. A null from establish becomes an error.
     */
    private fun openTunnel(options: EngineOptions): ParcelFileDescriptor {
        val builder = Builder()
            .setSession("NOOKAT")
            .setMtu(options.mtu)
            .addAddress(TUN_ADDRESS, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(options.dns)
        if (options.ipv6) builder.addAddress(TUN_ADDRESS_V6, 126).addRoute("::", 0)
        val selected = options.apps.filter { it != packageName && installed(it) }
        when {
            options.appsMode == AppsMode.ONLY_SELECTED && selected.isNotEmpty() ->
                selected.forEach(builder::addAllowedApplication)
            options.appsMode == AppsMode.EXCEPT_SELECTED ->
                (selected + packageName).forEach(builder::addDisallowedApplication)
            else -> builder.addDisallowedApplication(packageName)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        return builder.establish() ?: error("Android не создал туннель.")
    }

    /**
     * Filtering keeps add(Dis)allowedApplication from throwing NameNotFoundException for packages
     * that are not installed.
     */
    private fun installed(name: String): Boolean = runCatching {
        packageManager.getPackageInfo(name, 0)
    }.isSuccess

    /**
     * Makes up to PROBE_ATTEMPTS delay measurements through the core, with a 1 s pause between
     * them and none after the last. An exception counts as -1, and the first positive delay wins.
     */
    private fun tunnelHasInternet(instance: CoreController): Boolean {
        repeat(PROBE_ATTEMPTS) { attempt ->
            val delay = runCatching { instance.measureDelay(PROBE_URL) }.getOrDefault(-1)
            if (delay > 0) return true
            if (attempt < PROBE_ATTEMPTS - 1) Thread.sleep(PROBE_PAUSE_MS)
        }
        return false
    }

    /**
     * A failed stop is only logged, and core is cleared anyway so the same controller is not
     * stopped twice.
     */
    private fun stopCore() {
        runCatching { core?.stopLoop() }.onFailure { Log.w(TAG, "core stop failed", it) }
        core = null
    }

    /**
     * Shared teardown for stop, revoke and timeout; the default arguments report a normal
     * disconnect. stopSelf without an id stops the service even if starts are pending.
     */
    private fun stopEngine(
        state: String = STATE_DISCONNECTED,
        detail: String = "Подключение выключено.",
    ) {
        stopCore()
        closeTunnel()
        publishState(state, detail)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        runCatching { tunnel?.close() }
        tunnel = null
    }

    /**
     * Tears down through the control thread the same way as ACTION_STOP.
     */
    override fun onRevoke() {
        timeouts.removeCallbacks(startTimeout)
        generation++
        control.execute { stopEngine() }
        super.onRevoke()
    }

    /**
     * Tears down on the calling thread before the executors shut down, interrupts any running
     * start, and restores the earlier default exception handler.
     */
    override fun onDestroy() {
        timeouts.removeCallbacks(startTimeout)
        generation++
        stopCore()
        closeTunnel()
        worker.shutdownNow()
        control.shutdown()
        Thread.setDefaultUncaughtExceptionHandler(fallbackHandler)
        super.onDestroy()
    }

    private fun notification(text: String): Notification {
        ensureNotificationChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_status)
            .setContentTitle("NOOKAT")
            .setContentText(text)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Creating a channel that already exists does not fail, so calling this on every notification
     * is harmless.
     */
    private fun ensureNotificationChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Подключение", NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * setPackage limits the broadcast to this app. Only the broadcast carries the detail;
     * preferences keep the state and its time and are written asynchronously.
     */
    private fun publishState(state: String, detail: String) {
        sendBroadcast(Intent(ACTION_STATE)
            .setPackage(packageName)
            .putExtra(EXTRA_STATE, state)
            .putExtra(EXTRA_DETAIL, detail))
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString(EXTRA_STATE, state)
            .putLong(EXTRA_STATE_AT, System.currentTimeMillis())
            .apply()
    }

    companion object {
        private const val TAG = "PelbeToService"
        private const val CHANNEL_ID = "nookat_vpn"
        private const val NOTIFICATION_ID = 4101

        /** Time a start may take before it is aborted with an error. */
        const val START_TIMEOUT_MS = 45_000L
        /**
         * Written by the uncaught-exception handler from onCreate and cleared at each start.
         */
        const val CRASH_FILE = "engine_crash.txt"
        /** Core error log, tailed into the error details. */
        const val LOG_FILE = "engine.log"
        const val STAGE_FILE = "engine_stage.txt"
        private const val LOG_EDGE_LINES = 4
        private const val LOG_PROBLEM_LINES = 18

        /**
         * logTail matches these with case-sensitive contains.
         */
        private val PROBLEM_MARKERS = listOf(
            "[Error]", "[Warning]", "failed", "refused", "timeout", "reset", "EOF", "REALITY", "rejected",
        )
        const val ACTION_START = "com.pelbeto.app.action.START"
        const val ACTION_STOP = "com.pelbeto.app.action.STOP"
        const val ACTION_STATE = "com.pelbeto.app.action.STATE"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_OPTIONS = "options"
        const val EXTRA_STATE = "state"
        const val EXTRA_DETAIL = "detail"
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_CONNECTING = "connecting"
        const val STATE_CONNECTED = "connected"
        const val STATE_ERROR = "error"
        const val PREFS = "vpn_runtime"
        const val EXTRA_STATE_AT = "state_at"
        private const val TUN_ADDRESS = "10.10.14.1"
        private const val TUN_ADDRESS_V6 = "fdfe:dcba:9876::1"
        private const val PROBE_URL = "https://www.gstatic.com/generate_204"
        /**
         * PROBE_TIMEOUT_MS limits the TCP connect in serverReachability; the attempts and the
         * pause drive tunnelHasInternet.
         */
        private const val PROBE_TIMEOUT_MS = 4000
        private const val PROBE_ATTEMPTS = 3
        private const val PROBE_PAUSE_MS = 1000L

        /**
         * Lives in the companion, so initCoreEnv runs once per process even when the service is
         * recreated.
         */
        @Volatile private var coreReady = false
    }
}
