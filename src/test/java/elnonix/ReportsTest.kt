/*
 * Checks the artifacts a run writes (events.jsonl, run.json, junit.xml, screenshots,
 * coverage.json), reads the run folder back with the "show" command, and checks the coverage and
 * timing flags.
 */
package elnonix

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ReportsTest {
    @Test
    fun `a run leaves its artifacts and the run folder reads back`(@TempDir dir: File) {
        Stand.standard()
        Stand.flows(dir, "a.ds" to "launch\ntap Sign up\nscreenshot done\n", "b.ds" to "launch\nsee Nope\n")
        val root = File(dir, "out")
        val result = Stand.run("run", dir.path, "--artifact-root", root.path, "--coverage", "--wait-timeout", "100")
        val events = File(root, "events.jsonl").readLines()
        // events.jsonl holds exactly the non-empty lines printed to stdout, one JSON object per
        // line.
        assertEquals(result.out.lines().filter(String::isNotEmpty), events)
        events.forEach { assertTrue(Json.parseToJsonElement(it) is JsonObject) }
        val summary = RunArtifacts.readRunSummary(root)
        assertEquals(listOf(FlowStatus.PASSED, FlowStatus.FAILED), summary.flows.map { it.status })
        val junit = File(root, "junit.xml").readText()
        // Two flows give two test cases, and the one failure appears both as a count and as a
        // failure element.
        assertTrue(Regex("<testcase ").findAll(junit).count() == 2 && "failures=\"1\"" in junit && "<failure message=\"Flow failed\"" in junit)
        // Bytes 1 to 3 of a PNG file are the ASCII "PNG" of the PNG signature.
        assertTrue(File(root, "screenshots/emu-1/done.png").readBytes().copyOfRange(1, 4).decodeToString() == "PNG")
        assertTrue(Regex(""""a":\s*\{\s*"screens":\s*\[\s*"home",\s*"done"""").containsMatchIn(File(root, "coverage.json").readText()))

        val shown = Stand.run("show", root.path)
        assertTrue("PASSED    a on emu-1" in shown.out && "FAILED    b on emu-1" in shown.out, shown.out)
        // "LOST" is not a FlowStatus, so the first entry can no longer be decoded.
        File(root, "run.json").writeText(File(root, "run.json").readText().replaceFirst("\"PASSED\"", "\"LOST\""))
        val damaged = Stand.run("show", root.path)
        // A damaged entry is reported on stderr with exit 1, while the entries that still decode
        // are shown.
        assertTrue(damaged.exit == 1 && "damaged entry:" in damaged.err && "FAILED    b on emu-1" in damaged.out, damaged.err)
    }

    @Test
    fun `coverage needs an artifact root and timing prints its lines`(@TempDir dir: File) {
        Stand.standard()
        val flow = Stand.flows(dir, "a.ds" to "launch\ntap Sign up\n").path
        val plain = Stand.run("run", flow, "--coverage", "--timing")
        // Without --artifact-root, coverage is reported as not written instead of failing the run.
        assertTrue("[coverage] not written: --coverage needs --artifact-root" in plain.err, plain.err)
        // --timing prints totals and per-flow lines only. Phase lines need --timing-details.
        assertTrue("[timing] 1 flow(s) in " in plain.err && "phase tap" !in plain.err, plain.err)
        assertTrue("[timing]   phase tap " in Stand.run("run", flow, "--timing-details").err)
    }
}
