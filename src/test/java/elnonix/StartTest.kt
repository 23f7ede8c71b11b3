/*
 * Checks that Main.parse turns every flag into its option value, and that bad input exits 2 with
 * its message, usually followed by the usage line.
 */
package elnonix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class StartTest {
    @Test
    fun `flags become options`() {
        // The flags are given in one list so that a single parse exercises every one of them.
        val options = Main.parse(
            listOf("x.ds", "--platform", "both", "--device", "emu-1", "--env", "A=1=2", "--wait-timeout", "2s", "--shard", "split", "--max-devices", "3", "--retries", "2", "--fail-fast", "--ios-driver-mode", "wda", "--no-android-fallback", "--mock-set", "slow", "--timing-details", "--max-mutants", "4", "--break-step", "2"),
        )
        assertEquals("x.ds", options.flowPath)
        assertEquals(DeployTarget.BOTH, options.platform)
        assertEquals("emu-1", options.runTicket?.deviceSerial)
        // Only the first '=' splits an --env value, so "A=1=2" becomes key A with value "1=2".
        assertEquals(mapOf("A" to "1=2"), options.envVars)
        // A duration such as "2s" becomes milliseconds: 2 seconds is 2000.
        assertEquals(2_000L, options.waitTimeoutMs)
        // --shard split and --max-devices 3 combine into a single value.
        assertEquals(ExecutionLimit(BuildMode.SPLIT, 3), options.shardMode)
        assertEquals(SuiteOptions(2, true), options.suite)
        assertEquals(IosDriverMode.WDA, options.iosDriverMode)
        assertEquals(false, options.androidAutoFallback)
        assertEquals("slow", options.httpMockSet)
        assertTrue(options.showTimingDetails)
        assertEquals(4, options.mutation?.maxMutants)
        // --break-step 2 breaks step 2 only, and step 1 is left alone.
        assertTrue(options.mutation!!.shouldBreak(2, "u") && !options.mutation!!.shouldBreak(1, "u"))
    }

    @Test
    fun `errors exit 2 with their message`(@TempDir dir: File) {
        val usage = "usage: elnonix run PATH"
        // With no arguments, Main exits 2 and prints the usage line.
        assertTrue(Stand.run().let { it.exit == 2 && usage in it.err })
        assertTrue(Stand.run("run", "x.ds", "--bogus").let { it.exit == 2 && "Unknown flag: --bogus" in it.err && usage in it.err })
        // A negative duration is refused.
        assertTrue(Stand.run("run", "x.ds", "--mutate-budget", "-5s").let { it.exit == 2 && "--mutate-budget takes a duration" in it.err })
        assertTrue(Stand.run("run", "nothing-here.ds").err.startsWith("Project folder, flow file or directory not found: "))
        val zip = File(dir, "x.zip").apply { writeText("x") }
        // A .zip input is refused by its extension, and its content doesn't matter.
        assertTrue(Stand.run("run", zip.path).let { it.exit == 2 && "Regression bundles (.zip) are not run any more" in it.err })
        val flow = File(dir, "flow.ds").apply { writeText("launch\n") }
        // --preset is accepted only when the input is a project folder, not a single flow file.
        assertTrue(Stand.run("run", flow.path, "--preset", "p").let { it.exit == 2 && it.err.startsWith("--preset needs a project folder as input.\n$usage") })
    }
}
