package elnonix

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches drivers by their full configuration key and keeps per-device settings keyed by
 * platform and serial.
 */
internal class DriverCache {
    data class Key(
        val platform: Platform,
        val serial: String?,
        val appId: String?,
        val isPhysicalIos: Boolean,
        val driverMode: String,
        val screenshotDirectory: String?,
        val waitTimeoutMs: Long?,
    ) {
        val platformSerial: Pair<Platform, String?>
            get() = platform to serial
    }

    data class Obtained(
        val driver: Driver,
        val reused: Boolean,
    )

    private val driversByKey = ConcurrentHashMap<Key, Driver>()
    private val driversByPlatformSerial = ConcurrentHashMap<Pair<Platform, String?>, Driver>()
    private val settingsByDevice =
        ConcurrentHashMap<Pair<Platform, String?>, MutableMap<String, String>>()

    fun getOrCreate(
        key: Key,
        create: () -> Driver,
    ): Obtained {
        val cached = driversByKey[key]
        val obtained =
            if (cached != null) {
                Obtained(cached, reused = true)
            } else {
                val created = create()
                // Two callers may both miss and create; only the first stored driver is kept. The
                // other caller quits its own driver and gets the stored one back marked as reused.
                val existing = driversByKey.putIfAbsent(key, created)
                if (existing != null) {
                    created.quit()
                    Obtained(existing, reused = true)
                } else {
                    Obtained(created, reused = false)
                }
            }
        /**
         * Runs for reused drivers too, so the latest driver obtained for a platform and serial is
         * the one registered there.
         */
        registerDriver(key, obtained.driver)
        return obtained
    }

    /**
     * When another driver was already registered for the same platform and serial, the new
     * driver takes over that driver's exported state.
     */
    private fun registerDriver(
        key: Key,
        driver: Driver,
    ) {
        // Nothing to hand over when no driver was registered for this platform and serial.
        val previous = driversByPlatformSerial.put(key.platformSerial, driver) ?: return
        // Identity check keeps a re-registered driver from taking over its own state.
        if (previous !== driver) driver.takeOver(previous.exportState())
    }

    fun quitAll() {
        // distinct() quits an instance stored under several keys once; runCatching lets a failing
        // quit not stop the rest.
        driversByKey.values.distinct().forEach { runCatching { it.quit() } }
    }

    /** Platform/serial-scoped settings, created on first access. */
    fun settingsFor(
        platform: Platform,
        serial: String?,
    ): MutableMap<String, String> =
        settingsByDevice.getOrPut(platform to serial) { Collections.synchronizedMap(LinkedHashMap()) }

    class Snapshot(
        val state: Map<Pair<Platform, String?>, Map<String, String>>,
    )

    /**
     * Each device map is copied under its own lock, so no copy mixes in a concurrent write.
     */
    fun snapshot(): Snapshot =
        Snapshot(
            settingsByDevice.mapValues { (_, settings) ->
                synchronized(settings) { settings.toMap() }
            },
        )

    fun restore(snapshot: Snapshot) {
        // Only devices that already have settings are restored. Those missing from the snapshot
        // end up empty, and the map instances stay the same, so references from settingsFor see
        // the restored values.
        settingsByDevice.forEach { (device, settings) ->
            synchronized(settings) {
                settings.clear()
                snapshot.state[device]?.let { settings.putAll(it) }
            }
        }
    }
}
