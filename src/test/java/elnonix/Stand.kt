/*
 * Gives the tests a way to run the CLI in-process against local agent processes. Agents start
 * lazily, at most once per property for the JVM's lifetime. `devices` rewrites the file named by
 * ELNONIX_DEVICES with their URLs. `run` captures stdout, stderr and the exit code of Main.run.
 */
package elnonix

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket

/** Test support: stand-in agents started once, the device list the tests point at, and the start run in-process. */
object Stand {
    class Result(val exit: Int, val out: String, val err: String)

    /**
     * Finds a free port by binding port 0 and releasing it, then starts DeviceAgent.java as a
     * source-file program with the current JVM. It blocks until the first output line reads "agent
     * on PORT", and the shutdown hook stops the process when the JVM exits.
     */
    private fun agent(model: File): String {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/DeviceAgent.java", "$port", model.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
        check(process.inputStream.bufferedReader().readLine() == "agent on $port") { "the stand-in agent did not start" }
        return "http://127.0.0.1:$port"
    }

    private val demo = File("stubs/demo-app.txt")
    /**
     * Each lazy property starts its own agent on first use. android and android2 share the demo
     * model but run as separate processes.
     */
    val android by lazy { agent(demo) }
    val android2 by lazy { agent(demo) }
    val ios by lazy { agent(demo) }
    /**
     * The same model with every "sdk" line removed, written to a temporary file.
     */
    val noSdk by lazy { agent(File.createTempFile("nosdk", ".txt").apply { writeText(demo.readLines().filter { it != "sdk" }.joinToString("\n")) }) }

    /** Writes the device list of ELNONIX_DEVICES (see pom.xml). */
    fun devices(vararg lines: String) = File(System.getenv("ELNONIX_DEVICES")).writeText(lines.joinToString("\n"))

    /**
     * Writes one Android emulator and one iOS simulator. Reading `android` or `ios` here starts
     * the agent if it isn't running yet.
     */
    fun standard() = devices("emu-1 android emulator $android", "sim-1 ios simulator $ios")

    /**
     * System.err is swapped so that code writing straight to System.err is also captured. The
     * finally block restores it even if Main.run throws.
     */
    fun run(vararg args: String): Result {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val systemErr = System.err
        System.setErr(PrintStream(err, true))
        val exit = try {
            Main.run(listOf(*args), PrintStream(out, true), System.err)
        } finally {
            System.setErr(systemErr)
        }
        return Result(exit, out.toString(), err.toString())
    }

    /**
     * Existing files with the same names are overwritten. The folder is returned so it can be
     * passed straight to "run".
     */
    fun flows(dir: File, vararg files: Pair<String, String>): File {
        files.forEach { (name, text) -> File(dir, name).writeText(text) }
        return dir
    }
}
