/*
 * Runs the example project through Stand and checks suite, profile, scenario-chain and preset
 * selection, the refusal messages for bad choices, and how stale mock picks and missing unit files
 * are handled.
 */
package elnonix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ProjectTest {
    /**
     * A relative path, so it resolves from the working directory the tests run in.
     */
    private val project = "example/project"

    @Test
    fun `a suite runs its runs and a profile chooses units`() {
        Stand.standard()
        val smoke = Stand.run("run", project, "--suite", "smoke", "--pretty")
        // The smoke suite runs signup and account, and greet never appears.
        assertTrue("PASSED signup on emu-1" in smoke.out && "PASSED account on emu-1" in smoke.out && "greet" !in smoke.out, smoke.out + smoke.err)
        assertEquals(0, smoke.exit)
        // The project summary line reflects the chosen profile.
        assertTrue("[project] project · 2 scenarios · 0 chains · 1 units · profile net" in Stand.run("run", project, "--suite", "smoke", "--profile", "net").err)
    }

    @Test
    fun `the suite and scenario choice is checked`() {
        Stand.standard()
        // With no --suite or --scenario a project is refused, and the message lists the known
        // suites.
        assertEquals("Pick a suite with --suite NAME. Known: smoke, all\n", Stand.run("run", project).err)
        assertEquals("--scenario and --suite can't be combined.\n", Stand.run("run", project, "--scenario", "Full", "--suite", "all").err)
    }

    @Test
    fun `a chain runs its scenarios in order`() {
        Stand.standard()
        // --coverage logs each reached unit. After removing repeats, the order shows the chain's
        // scenarios running in sequence.
        val chain = Stand.run("run", project, "--scenario", "Full", "--coverage")
        val units = Regex("""\[coverage] (\w+) reached""").findAll(chain.err).map { it.groupValues[1] }.distinct().toList()
        assertEquals(listOf("welcome", "signup", "signin", "banner"), units)
        assertEquals(0, chain.exit)
    }

    @Test
    fun `a balanced preset splits the units between its devices`() {
        // Two Android devices, each with its own agent, are needed for a balanced split.
        Stand.devices("emu-1 android emulator ${Stand.android}", "emu-2 android emulator ${Stand.android2}")
        val result = Stand.run("run", project, "--suite", "smoke", "--preset", "pair", "--pretty")
        assertTrue("[preset] pair · balanced on emu-1, emu-2" in result.err, result.err)
        assertTrue("PASSED signup on emu-1" in result.out && "PASSED signup on emu-2" in result.out, result.out)
        assertEquals(0, result.exit)
        // The "both" preset needs an iOS device, and this device list has none.
        assertTrue("needs 1 ios device(s); the device list has 0 free" in Stand.run("run", project, "--suite", "smoke", "--preset", "both").err)
    }

    @Test
    fun `a stale mock pick stops the run unless mocks are off`(@TempDir dir: File) {
        Stand.standard()
        // A temporary copy is used, so the edits below leave example/project unchanged.
        File(project).copyRecursively(dir)
        // An empty groups.json makes the mock group "greetings" stale, and the deleted welcome.ds
        // makes the unit reference stale.
        File(dir, "mocks/groups.json").writeText("[]")
        File(dir, "flows/welcome.ds").delete()
        val stale = Stand.run("run", dir.path, "--scenario", "Greeting")
        assertTrue(stale.err.startsWith("warning: scenario \"Sign up\" names the unit \"welcome\", which has no flows/welcome.ds\n"), stale.err)
        // The stale unit only warns, but the stale mock group stops the run with exit 2.
        assertTrue(stale.exit == 2 && "\"Greeting\" selects the mock group \"greetings\", which isn't in the project's mocks/ folder." in stale.err, stale.err)
        // With --no-mocks the group check is skipped, and the run starts events even though
        // welcome.ds is missing.
        val off = Stand.run("run", dir.path, "--scenario", "Greeting", "--no-mocks", "--wait-timeout", "100")
        assertFalse("selects the mock group" in off.err)
        assertTrue("runStarted" in off.out)
    }
}
