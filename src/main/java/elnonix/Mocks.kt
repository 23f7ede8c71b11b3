package elnonix

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.model.wireJson
import kotlinx.serialization.Serializable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Hears every mock the embedded server serves. */
fun interface MockEventSink {
    fun served(device: String?, rule: NetworkMock)
}

object NoopMockEventSink : MockEventSink {
    override fun served(device: String?, rule: NetworkMock) = Unit
}

/**
 * An HTTP server on loopback that serves each bound device the rules of the mock groups and rules
 * its open spans pick. A scoped rule is served only when it is picked by itself. Devices name
 * themselves in the X-Devtool-Device header.
 */
class EmbeddedMockServer(
    private val groups: List<MockGroup>,
    private val androidDevices: List<String>,
    private val log: (String) -> Unit,
    private val rules: List<NetworkMock>,
    /** Every pick that some run of this server's input makes; other names are ignored. */
    private val selections: Set<String>,
    private val sink: MockEventSink,
    private val includeIosSimulators: Boolean = false,
    private val scopedMocks: Set<String> = emptySet(),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val picks = ConcurrentHashMap<String, CopyOnWriteArrayList<Set<String>>>()

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    fun baseUrl() = "http://127.0.0.1:${server.address.port}"

    /** Null for a device the server does not serve: an unlisted Android device, or iOS without simulators. */
    fun bindingFor(deviceId: String?, isAndroid: Boolean): Tracer? {
        if (deviceId == null || if (isAndroid) deviceId !in androidDevices else !includeIosSimulators) return null
        log("[mocks] $deviceId served by the embedded mock server")
        val open = picks.getOrPut(deviceId) { CopyOnWriteArrayList() }
        return Tracer { names ->
            val span = names.filterTo(HashSet()) { it in selections }
            open += span
            Span { open.remove(span) }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val device = exchange.requestHeaders.getFirst("X-Devtool-Device")
        val picked = device?.let(picks::get).orEmpty().flatten()
        val ruleIds = MockSelection.rules(picked)
        val groupRules = groups.filter { it.id in MockSelection.groups(picked) }.flatMap { it.rules }
        val served = groupRules.filter { it !in scopedMocks || it in ruleIds } + ruleIds
        val rule = rules.firstOrNull { it.id in served && it.path == exchange.requestURI.path && it.method.equals(exchange.requestMethod, true) }
        val (status, body) = if (rule == null) 404 to "No mock for ${exchange.requestMethod} ${exchange.requestURI.path}" else rule.status to rule.body
        rule?.let { sink.served(device, it) }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

/** HTTP mocks that a flow's `mock NAME` step installs on the device. */
fun interface HttpMockSource {
    fun find(name: String): NetworkMock?

    companion object {
        fun none() = object : HttpMockSource {
            override fun find(name: String): NetworkMock? = null
            override fun toString() = "no mock folder for this run"
        }
    }
}

/** Where an installed mock's file is kept as evidence: its [directory] and the [label] its copy is named by. */
data class MockCredential(val directory: File, val label: String)

/** Mocks read from `http-mocks/SET/NAME.json` under [root] (SET is --mock-set, else "default"). */
class FileHttpMockSource(
    private val root: File,
    private val set: String?,
    private val credentialFor: (String) -> MockCredential?,
) : HttpMockSource {
    private val folder get() = File(root, "http-mocks/${set ?: "default"}")

    override fun find(name: String): NetworkMock? {
        val file = File(folder, "$name.json").takeIf { it.isFile } ?: return null
        credentialFor(name)?.let { file.copyTo(File(it.directory, "${it.label.substringAfterLast('/')}.json"), overwrite = true) }
        return wireJson.decodeFromString(NetworkMock.serializer(), file.readText())
    }

    override fun toString() = "looked in $folder"
}

/** A sign-in account: [password] is masked in every output. */
@Serializable
data class Account(val user: String, val password: String)

fun interface SignInProvider {
    fun account(name: String): Account?

    companion object {
        fun none() = object : SignInProvider {
            override fun account(name: String): Account? = null
            override fun toString() = "no accounts for this run"
        }
    }
}

/** Accounts by name from accounts.json under [root]: `{"NAME": {"user": "...", "password": "..."}}`. */
class FileSignInProvider(private val root: File) : SignInProvider {
    override fun account(name: String): Account? {
        val file = File(root, "accounts.json").takeIf { it.isFile } ?: return null
        return wireJson.decodeFromString<Map<String, Account>>(file.readText())[name]
    }

    override fun toString() = "looked in ${File(root, "accounts.json")}"
}

/** The launch env a device's app gets from the host's network settings (its proxies). */
class NetworkPolicy(val env: Map<String, String>)

object NetworkPolicies {
    fun current() = NetworkPolicy(
        listOf("HTTP_PROXY", "HTTPS_PROXY", "NO_PROXY").mapNotNull { name -> System.getenv(name)?.let { name to it } }.toMap(),
    )
}

/** `${secret:NAME}` is the environment variable NAME. */
object SecretResolver {
    fun resolve(name: String): String? = System.getenv(name)
}
