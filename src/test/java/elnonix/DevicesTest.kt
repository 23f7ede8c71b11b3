/*
 * Runs the CLI in-process against device lists written by Stand and checks how device choice fails
 * or falls back. Each test writes its device list before calling Stand.run, because the run reads
 * that list.
 */
package elnonix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class DevicesTest {
    @Test
    fun `a physical ios run needs an explicit device`(@TempDir dir: File) {
        Stand.standard()
        val result = Stand.run("run", Stand.flows(dir, "a.ds" to "launch\n").path, "--platform", "ios", "--physical-ios")
        assertEquals("Physical iOS runs require an explicit --device <UDID>.\n", result.err)
    }

    @Test
    fun `an app without the sdk falls back unless the fallback is off`(@TempDir dir: File) {
        // The only device is served by the agent whose app model has its "sdk" line removed.
        Stand.devices("plain-1 android emulator ${Stand.noSdk}")
        val flow = Stand.flows(dir, "a.ds" to "launch\nsee Welcome\n").path
        // With default flags the missing SDK is only logged, and the run still exits 0.
        val fallback = Stand.run("run", flow)
        assertTrue("[android driver] The app does not carry the Dev Scenario SDK" in fallback.err && fallback.exit == 0, fallback.err)
        val strict = Stand.run("run", flow, "--no-android-fallback", "--pretty")
        assertTrue("FAILED a on plain-1: a: step \"launch\" failed" in strict.out && strict.exit == 1, strict.out)
        // In uiautomator mode the flow passes even with the fallback turned off.
        assertEquals(0, Stand.run("run", flow, "--no-android-fallback", "--android-driver-mode", "uiautomator").exit)
    }

    @Test
    fun `an empty device list fails clearly`(@TempDir dir: File) {
        Stand.devices()
        val result = Stand.run("run", Stand.flows(dir, "a.ds" to "launch\n").path)
        // An empty device list exits with 2, the code shared by the other refusals before a run.
        assertTrue(result.exit == 2 && "No device: the device list (ELNONIX_DEVICES) has no free device" in result.err, result.err)
    }
}
