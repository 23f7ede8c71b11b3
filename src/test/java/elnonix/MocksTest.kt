/*
 * Checks that a scenario's mock group is served, that secrets are masked in stdout, stderr and the
 * written artifacts, and that a missing account or HTTP mock fails only its own step.
 */
package elnonix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class MocksTest {
    @Test
    fun `a scenario's mock group reaches the app through the embedded server`() {
        Stand.standard()
        val result = Stand.run("run", "example/project", "--scenario", "Greeting")
        assertTrue("[mocks] embedded mock server at http://127.0.0.1:" in result.err, result.err)
        assertEquals(0, result.exit, result.out)
    }

    @Test
    fun `a secret is masked in every output`(@TempDir dir: File) {
        Stand.standard()
        // Both steps take the same secret. The tap fails, so the masked value has to appear inside
        // a failure message.
        val flow = Stand.flows(dir, "s.ds" to "launch\ntype \${secret:ELNONIX_TEST_SECRET}\ntap \${secret:ELNONIX_TEST_SECRET}\n")
        val artifacts = File(dir, "out")
        val result = Stand.run("run", flow.path, "--artifact-root", artifacts.path)
        // Covers stdout, stderr and the three artifact files, and checks that the literal
        // "hunter2-secret" appears in none of them.
        val outputs = listOf(result.out, result.err) + listOf("events.jsonl", "run.json", "junit.xml").map { File(artifacts, it).readText() }
        outputs.forEach { assertFalse("hunter2-secret" in it, it) }
        // The failure text keeps its shape, with the secret replaced by ***.
        assertTrue("No button \\\"***\\\" on screen home" in result.out, result.out)
        assertTrue("secret MISSING_SECRET is not set" in Stand.run("run", Stand.flows(dir, "s.ds" to "type \${secret:MISSING_SECRET}\n").path).out)
    }

    @Test
    fun `a missing account or mock fails its step`(@TempDir dir: File) {
        Stand.standard()
        // accounts.json holds only "bob", so "sign in carol" has no account to use.
        File(dir, "accounts.json").writeText("""{"bob": {"user": "alice", "password": "wrong"}}""")
        Stand.flows(dir, "a.ds" to "launch\nsign in carol\n", "b.ds" to "mock nope\n", "c.ds" to "launch\nsign in bob\n")
        val result = Stand.run("run", dir.path, "--pretty")
        assertTrue("a: step \"sign in carol\" failed at ${File(dir, "a.ds").absolutePath}:2: no account \"carol\" (looked in ${File(dir, "accounts.json")})" in result.out, result.out)
        assertTrue("no HTTP mock \"nope\" (looked in ${File(dir, "http-mocks/default")})" in result.out, result.out)
        assertTrue("Wrong password for alice" in result.out, result.out)
        // "Wrong" is stripped out first, so this checks only for bob's password, which sign-in
        // registers for masking.
        assertFalse("wrong" in result.out.replace("Wrong", ""), result.out)
    }
}
