package elnonix

import ge.devtool.app.model.DevicePlatform
import java.io.File

/** The host's settings: the device list's path comes from ELNONIX_DEVICES, else ~/.elnonix/devices.txt. */
class HostEnvironment(private val env: (String) -> String? = System::getenv) {
    val deviceList: File
        get() = env("ELNONIX_DEVICES")?.let(::File) ?: File(System.getProperty("user.home"), ".elnonix/devices.txt")
}

/**
 * Reads the device list: one device a line, `SERIAL android|ios emulator|simulator|physical ADDRESS`,
 * where ADDRESS is the device agent's base URL; `#` starts a comment.
 */
class DeviceStore {
    fun list(environment: HostEnvironment): List<DeviceTarget> {
        val file = environment.deviceList
        if (!file.isFile) return emptyList()
        return file.readLines().mapIndexedNotNull { index, raw ->
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) return@mapIndexedNotNull null
            val parts = line.split(Regex("\\s+"))
            val platform = DevicePlatform.entries.firstOrNull { it.name.equals(parts.getOrNull(1), ignoreCase = true) }
            require(parts.size == 4 && platform != null && parts[2] in KINDS) {
                "${file.path}:${index + 1}: expected `SERIAL android|ios emulator|simulator|physical ADDRESS`, got \"$line\""
            }
            DeviceTarget(parts[0], platform, parts[2] != "physical", parts[3].trimEnd('/'))
        }
    }

    /** The listed device [serial] of [platform]; a null serial takes the first listed one. */
    fun find(serial: String?, platform: DevicePlatform, environment: HostEnvironment = HostEnvironment()): DeviceTarget {
        val devices = list(environment).filter { it.platform() == platform }
        return devices.firstOrNull { serial == null || it.id() == serial }
            ?: throw IllegalArgumentException(
                "No ${platform.name.lowercase()} device${serial?.let { " $it" }.orEmpty()} in the device list ${environment.deviceList} (set ELNONIX_DEVICES)",
            )
    }

    private companion object {
        val KINDS = setOf("emulator", "simulator", "physical")
    }
}

/** Which listed devices a run may use. */
class DeviceResolver(private val storage: DeviceStore, private val environment: HostEnvironment) {
    fun devicesFor(platforms: Set<DevicePlatform>): List<DeviceTarget> =
        storage.list(environment).filter { it.platform() in platforms }

    /**
     * --device first, then the preset's device serials, else every listed device of the chosen
     * platforms (a physical iOS device only through --device). A single flow needs one device a platform.
     */
    fun planDevices(options: CliOptions, isMulti: Boolean): List<DeviceTarget> {
        val platforms = options.platform.platforms.mapTo(HashSet()) { DevicePlatform.valueOf(it.name) }
        val listed = devicesFor(platforms)
        val named = listOfNotNull(options.deviceSerial).ifEmpty { options.deviceSerials }
        if (named.isNotEmpty()) {
            return named.map { serial ->
                listed.firstOrNull { it.id() == serial }
                    ?: throw IllegalArgumentException("Device $serial is not a listed ${options.platform.label} device in ${environment.deviceList}")
            }
        }
        val usable = listed.filterNot { options.isPhysicalIos && it.platform() == DevicePlatform.IOS }
        return if (isMulti) usable else usable.distinctBy { it.platform() }
    }
}

/** Leases listed devices to runs that name none; no free device gives null. */
class DeviceProvider(private val store: DeviceStore, private val environment: HostEnvironment) {
    private val leased = HashSet<String>()

    @Synchronized
    fun acquire(): SessionConfig? {
        val device = store.list(environment).firstOrNull { it.id() !in leased } ?: return null
        leased += device.id()
        return SessionConfig(RunId.newRunId(), device.id())
    }

    @Synchronized
    fun release(session: SessionConfig) {
        leased -= session.deviceSerial
    }

    companion object {
        fun standard() = DeviceProvider(DeviceStore(), HostEnvironment())
    }
}
