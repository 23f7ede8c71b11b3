/*
 * Runs flows with mutation turned on and reads each mutant's id and outcome from stderr. It checks
 * the score line, the mutation.json artifact, and the limits set by --break-step, --max-mutants,
 * --min-score and the ignore file.
 */
package elnonix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class MutationTest {
    /**
     * Returns entries such as "four#3:alter KILLED": the flow name, the step number after '#', the
     * mutation kind after ':', and the outcome.
     */
    private fun mutants(err: String) = Regex("""\[mutation] (\S+#\S+) (KILLED|SURVIVED)""").findAll(err).map { it.groupValues[1] + " " + it.groupValues[2] }.toList()

    @Test
    fun `broken steps are killed when the flow then fails`(@TempDir dir: File) {
        Stand.standard()
        val flow = Stand.flows(dir, "four.ds" to "launch\ntype alice\ntap Sign up\nsee Thanks\n").path
        val args = arrayOf("run", flow, "--wait-timeout", "100", "--artifact-root", File(dir, "out").path)
        val all = Stand.run(*args, "--mutate")
        // Changing step 3 (tap Sign up) makes the flow fail, so that mutant is killed. Changing
        // step 2 (type alice) leaves the flow passing, so it survives.
        assertTrue("four#3:alter KILLED" in mutants(all.err) && "four#2:alter SURVIVED" in mutants(all.err), all.err)
        assertTrue(Regex("""\[mutation] score \d+% · \d+ killed · \d+ survived""").containsMatchIn(all.err))
        assertTrue("\"kind\": \"mutation\"" in File(dir, "out/mutation.json").readText())
        assertEquals(0, all.exit)
        // --break-step 2 keeps only the two mutants of step 2, skip and alter, and both survive.
        assertEquals(listOf("four#2:skip SURVIVED", "four#2:alter SURVIVED"), mutants(Stand.run(*args, "--break-step", "2").err))
        assertEquals(1, mutants(Stand.run(*args, "--max-mutants", "1").err).size)
        // Only surviving mutants remain, so the score falls below 50 and the run exits 1.
        assertEquals(1, Stand.run(*args, "--break-step", "2", "--min-score", "50").exit)
    }

    @Test
    fun `the ignore file drops mutants and a bad one is refused`(@TempDir dir: File) {
        Stand.standard()
        val flow = Stand.flows(dir, "f.ds" to "launch\ntap Sign up\nsee Thanks\n").path
        // Mutants are dropped both by line text ("tap Sign up" removes every step-2 mutant) and by
        // id ("f#3:skip").
        File(dir, "mutation-ignore.json").writeText("""{"lines": ["tap Sign up"], "ids": ["f#3:skip"]}""")
        assertEquals(listOf("f#1:skip", "f#3:alter"), mutants(Stand.run("run", flow, "--mutate", "--wait-timeout", "100").err).map { it.substringBefore(' ') })
        File(dir, "mutation-ignore.json").writeText("""{"lines": "tap"}""")
        // A "lines" value that isn't a list is refused with exactly this message.
        assertEquals("mutation-ignore.json: \"lines\" must be a list of strings\n", Stand.run("run", flow, "--mutate").err)
    }
}
