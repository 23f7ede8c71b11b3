/*
 * Runs flow folders end to end through Stand and checks the order of events, failure locations,
 * refusal of unknown steps, retries with fail-fast, and driver reuse through a shared cache.
 */
package elnonix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class FlowsTest {
    @Test
    fun `a folder runs its flows in name order and fails when one fails`(@TempDir dir: File) {
        Stand.standard()
        // The files are written in the order b, a, c, but they are expected to run as a, b, c.
        Stand.flows(dir, "b.ds" to "launch\ntap Sign up\nsee Thanks\n", "a.ds" to "# first\nlaunch\nsee Welcome\n", "c.ds" to "launch\n\nsee Nope\n")
        val failed = Stand.run("run", dir.path, "--wait-timeout", "300")
        // Joins each event's type with its optional run id. For example, a flowStarted event for
        // run "a" becomes "flowStarteda", while runStarted has no run id and stays bare.
        val events = Regex(""""type":"(\w+)"(,"run":"(\w+)")?""").findAll(failed.out).map { it.groupValues[1] + it.groupValues[3] }.toList()
        assertEquals(listOf("runStarted", "unitPlanned", "flowStarteda", "flowFinisheda", "flowStartedb", "flowFinishedb", "flowStartedc", "flowFinishedc", "runFinished"), events)
        assertTrue("c: step \\\"see Nope\\\" failed at ${File(dir, "c.ds").absolutePath}:3" in failed.out, failed.out)
        assertEquals(1, failed.exit)
        File(dir, "c.ds").delete()
        // With the failing flow removed, the same folder exits 0.
        assertEquals(0, Stand.run("run", dir.path).exit)
    }

    @Test
    fun `both platforms run each flow on an android and an ios device`(@TempDir dir: File) {
        Stand.standard()
        val result = Stand.run("run", Stand.flows(dir, "a.ds" to "launch\nsee Welcome\n").path, "--platform", "both", "--pretty")
        assertTrue("PASSED a on emu-1" in result.out && "PASSED a on sim-1" in result.out, result.out)
        assertEquals(0, result.exit)
    }

    @Test
    fun `an unknown step is refused with its line`(@TempDir dir: File) {
        Stand.standard()
        val result = Stand.run("run", Stand.flows(dir, "a.ds" to "launch\n\nswipe left\n").path)
        assertEquals(2, result.exit)
        assertTrue(result.err.startsWith("Unknown step \"swipe left\" at ${File(dir, "a.ds").absolutePath}:3."), result.err)
    }

    @Test
    fun `retries rerun a failed flow and fail-fast blocks the rest`(@TempDir dir: File) {
        Stand.standard()
        Stand.flows(dir, "a.ds" to "launch\nsee Nope\n", "b.ds" to "launch\n")
        // Flow a fails on both of its attempts, and fail-fast then blocks b, so the tally is 0
        // passed, 1 failed, 1 blocked.
        val result = Stand.run("run", dir.path, "--retries", "1", "--fail-fast", "--wait-timeout", "100", "--pretty")
        assertTrue("> a on emu-1 (attempt 2)" in result.out && "0 passed, 1 failed, 1 blocked" in result.out, result.out)
    }

    @Test
    fun `a shared driver cache reuses the device's driver`(@TempDir dir: File) {
        Stand.standard()
        val log = ByteArrayOutputStream()
        // A single FlowCli holds one DriverCache across both runs, so the second run can reuse the
        // driver the first one started.
        val cli = FlowCli(logger = ConsoleLog(PrintStream(log, true)), driverCache = DriverCache())
        val options = CliOptions(Stand.flows(dir, "a.ds" to "launch\n").path)
        repeat(2) { assertEquals(0, cli.run(options, RedactingLogger({ _: String -> }))) }
        assertTrue("[timing] android driver reused from the previous step" in log.toString(), log.toString())
    }
}
