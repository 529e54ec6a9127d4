// A stand-in for the native proxy core (libv2ray), which can't be had here. It has only the
// members PelbeToService calls; it reads the config, logs to its log.error file and measures the
// delay as a TCP connect to the outbound server, but proxies nothing.
package libv2ray

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, message: String?): Long
}

object Libv2ray {
    fun initCoreEnv(path: String, key: String) {
        File(path).mkdirs()
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile var isRunning = false
        private set
    private var log: File? = null
    private var host = ""
    private var port = 0

    /** Throws, staying stopped, when the config is not JSON or has no outbounds[0]. */
    fun startLoop(config: String, fd: Int) {
        val o = runCatching { JSONObject(config) }.getOrElse { throw Exception("config: not JSON") }
        log = o.optJSONObject("log")?.optString("error")?.takeIf { it.isNotEmpty() }?.let(::File)
        val outbound = o.optJSONArray("outbounds")?.optJSONObject(0) ?: fail("config: no outbound")
        val settings = outbound.optJSONObject("settings") ?: JSONObject()
        host = settings.optString("address")
        port = settings.optInt("port")
        isRunning = true
        handler.startup()
        write("[Info] core: started, outbound $host:$port, fd $fd")
        handler.onEmitStatus(0, "started")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        write("[Info] core: stopped")
        handler.shutdown()
    }

    /** Milliseconds of a TCP connect to the outbound server, at least 1; throws when it fails. */
    fun measureDelay(url: String): Long {
        if (!isRunning) fail("measureDelay: core not running")
        val started = System.nanoTime()
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
        } catch (e: Exception) {
            fail("measureDelay $url: server $host:$port failed: ${e.message}")
        }
        return maxOf(1L, (System.nanoTime() - started) / 1_000_000)
    }

    private fun fail(message: String): Nothing {
        write("[Error] $message")
        handler.onEmitStatus(1, message)
        throw Exception(message)
    }

    private fun write(line: String) {
        val time = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(Date())
        runCatching { log?.appendText("$time $line\n") }
    }
}
