package elnonix

import ge.devtool.app.model.DevicePlatform
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** Drives one app on one device. Every call fails with an exception carrying the agent's message. */
interface Driver {
    fun launch(appId: String?, env: Map<String, String>)
    fun tap(text: String)
    fun type(text: String)
    /** Waits up to the wait timeout for [text] to show; false when it never did. */
    fun waitFor(text: String): Boolean
    /** The current screen's name, then its visible texts. */
    fun screen(): List<String>
    /** Saves a screenshot named [name]; returns its artifact path, or null when screenshots are not kept. */
    fun screenshot(name: String): String?
    fun signIn(user: String, password: String)
    fun installMock(path: String, status: Int, body: String)
    fun metrics(): DriverMetrics?
    fun exportState(): Map<String, String>
    fun takeOver(state: Map<String, String>)
    fun quit()
}

/** Named durations a driver measured, summed per name. */
class DriverMetrics {
    private val nanos = ConcurrentHashMap<String, Long>()

    fun record(name: String, elapsedNanos: Long) {
        nanos.merge(name, elapsedNanos, Long::plus)
    }

    fun millis(): Map<String, Long> = nanos.mapValues { it.value / 1_000_000 }
}

/** The SDK check of a DEFAULT driver mode: with [fallback] it logs [message] and goes on, else it fails with it. */
class SdkCheck(val fallback: Boolean, val message: String, val log: (String) -> Unit)

/** A driver that talks HTTP to the device's agent at [device]'s address. */
internal class HttpDriver(
    private val device: DeviceTarget,
    private val appId: String?,
    private val screenshots: LocalScreenshotTarget?,
    private val waitTimeoutMs: Long,
    private val sdkCheck: SdkCheck?,
    session: SessionConfig?,
) : Driver {
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    private val metrics = DriverMetrics()
    private var state = mapOf("device" to device.id())

    init {
        session?.let { call("POST", "/session", mapOf("id" to it.id)) }
    }

    override fun launch(appId: String?, env: Map<String, String>) {
        val app = appId ?: this.appId
        val body = (env + ("DEVTOOL_DEVICE" to device.id())).entries.joinToString("\n") { "${it.key}=${it.value}" }
        val reply = call("POST", "/launch", app?.let { mapOf("app" to it) }.orEmpty(), body)
        state = state + ("app" to app.orEmpty())
        val check = sdkCheck ?: return
        if (reply.trim() == "sdk=no") {
            if (!check.fallback) throw FlowFailure(check.message)
            check.log(check.message)
        }
    }

    override fun tap(text: String) {
        call("POST", "/tap", mapOf("text" to text))
    }

    override fun type(text: String) {
        call("POST", "/type", mapOf("text" to text))
    }

    override fun waitFor(text: String): Boolean {
        val deadline = System.currentTimeMillis() + waitTimeoutMs
        while (true) {
            if (screen().drop(1).any { it.contains(text) }) return true
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(100)
        }
    }

    override fun screen(): List<String> = call("GET", "/screen").lines().filter(String::isNotEmpty)

    override fun screenshot(name: String): String? {
        val target = screenshots ?: return null
        val png = send("GET", "/screenshot", emptyMap(), null, HttpResponse.BodyHandlers.ofByteArray())
        File(target.directory, "$name.png").writeBytes(png)
        return "${target.artifactPrefix}/$name.png"
    }

    override fun signIn(user: String, password: String) {
        call("POST", "/signin", mapOf("user" to user, "password" to password))
    }

    override fun installMock(path: String, status: Int, body: String) {
        call("POST", "/mock", mapOf("path" to path, "status" to status.toString()), body)
    }

    override fun metrics() = metrics

    /** The device and the last launched app, so a driver taking over knows the app is up. */
    override fun exportState() = state

    override fun takeOver(state: Map<String, String>) {
        if (state["device"] == device.id()) this.state = this.state + state
    }

    override fun quit() = Unit

    private fun call(method: String, path: String, query: Map<String, String> = emptyMap(), body: String? = null): String =
        send(method, path, query, body, HttpResponse.BodyHandlers.ofString())

    private fun <T> send(method: String, path: String, query: Map<String, String>, body: String?, handler: HttpResponse.BodyHandler<T>): T {
        val started = System.nanoTime()
        val params = query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
        val request = HttpRequest.newBuilder(URI.create("${device.address()}$path" + if (params.isEmpty()) "" else "?$params"))
            .timeout(Duration.ofSeconds(30))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = try {
            client.send(request, handler)
        } catch (error: java.io.IOException) {
            throw IllegalStateException("device ${device.id()} does not answer at ${device.address()}: ${error.javaClass.simpleName}")
        }
        metrics.record("agentCallMs", System.nanoTime() - started)
        if (response.statusCode() !in 200..299) throw IllegalStateException(response.body().let { it as? String ?: "HTTP ${response.statusCode()}" })
        return response.body()
    }
}

/** Opens Android drivers; DEFAULT checks the app for the SDK, with [autoFallback] deciding what a miss does. */
class AndroidDriverFactory(
    private val mode: AndroidDriverMode,
    private val autoFallback: Boolean,
    private val log: (String) -> Unit,
) {
    fun create(serial: String?, appId: String?, screenshots: LocalScreenshotTarget?, waitTimeout: Long?): Driver {
        val check = if (mode == AndroidDriverMode.DEFAULT) SdkCheck(autoFallback, MESSAGE, { log("[android driver] $it") }) else null
        return HttpDriver(DeviceStore().find(serial, DevicePlatform.ANDROID), appId, screenshots, waitTimeout ?: 10_000L, check, null)
    }

    private companion object {
        const val MESSAGE = "The app does not carry the Dev Scenario SDK. Add it to the app, or pass --android-driver-mode uiautomator to skip this check."
    }
}

class DriverConfig {
    /** What a driver session asks of the device: the lease it runs under. */
    class Capabilities(val session: SessionConfig)
}

/** Opens iOS drivers from a device's UDID; "booted" names the first listed simulator. */
object IosDriverFactory {
    fun physicalDriver(
        udid: String, caps: DriverConfig.Capabilities, directory: File?, timeoutMs: Long,
        capturePrefix: String?, log: (String) -> Unit, settings: Runner.RunnerSettings,
    ): Driver = open(udid, caps, directory, timeoutMs, capturePrefix, SdkCheck(settings.enabled(), settings.message(), log))

    fun simulatorDriver(
        udid: String, caps: DriverConfig.Capabilities, directory: File?, timeoutMs: Long,
        capturePrefix: String?, log: (String) -> Unit, settings: Runner.RunnerSettings,
    ): Driver = physicalDriver(udid, caps, directory, timeoutMs, capturePrefix, log, settings)

    /** The plain driver, without the SDK check. */
    fun create(udid: String, caps: DriverConfig.Capabilities, directory: File?, timeoutMs: Long, artifactPrefix: String?): Driver =
        open(udid, caps, directory, timeoutMs, artifactPrefix, null)

    private fun open(udid: String, caps: DriverConfig.Capabilities, directory: File?, timeoutMs: Long, prefix: String?, check: SdkCheck?): Driver {
        val environment = HostEnvironment()
        val device = if (udid == "booted") {
            DeviceStore().list(environment).firstOrNull { it.platform() == DevicePlatform.IOS && it.simulator() }
                ?: throw IllegalArgumentException("No booted iOS simulator in the device list ${environment.deviceList}")
        } else {
            DeviceStore().find(udid, DevicePlatform.IOS, environment)
        }
        val screenshots = directory?.let { LocalScreenshotTarget(it, prefix ?: it.name) }
        return HttpDriver(device, null, screenshots, timeoutMs, check, caps.session)
    }
}
