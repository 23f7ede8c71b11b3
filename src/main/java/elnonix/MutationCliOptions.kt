package elnonix

import java.io.File

/**
 * Mutate-mode options.
 */
data class MutationCliOptions(
    val maxMutants: Int = 20,
    val budgetMs: Long? = null,
    val minScore: Int? = null,
    val channels: Set<Channel> = Channel.entries.toSet(),
    // --break <id> → a set of unit ids, --break-step <n> → a set of scenario-step indices.
    // Both null = every step.
    private val breakUnits: Set<String>? = null,
    private val breakSteps: Set<Int>? = null,
    private val ignoreFile: String? = null,
    val ignore: IgnoreRules = IgnoreRules.EMPTY,
    val split: SplitSpec = SplitSpec.DEFAULT,
    val partOfSeveral: Boolean = false,
) {

    /**
     * Resolves the effective [ignore] rules: an explicit `--mutate-ignore` file wins, else a
     * `mutation-ignore.json` detected in [modulePath]. Without either, the options are returned
     * unchanged. A malformed file fails with a [CliException] naming its source.
     */
    fun withIgnoreFile(modulePath: File): MutationCliOptions {
        // The try covers only loading; when neither source exists, the early return hands back the
        // same instance without building new rules.
        val source = try {
            when {
                ignoreFile != null -> IgnoreLoader.load(File(ignoreFile))
                modulePath.isDirectory && MutationIgnoreScanner.hasIgnoreFile(modulePath) ->
                    IgnoreLoader.loadFromModule(modulePath)

                else -> return this
            }
        } catch (e: IllegalArgumentException) {
            // The explicit file takes precedence over the module's file, so the error names
            // whichever source was loaded.
            val where = if (ignoreFile != null) "--mutate-ignore" else "mutation-ignore.json"
            throw CliException("$where: ${e.message}")
        }
        return copy(ignore = source.toIgnoreRules())
    }

    /** True when the step at [index] of the scenario unit [unitId] should be broken: the step was
     *  named by `--break-step`, or its unit by `--break`, or — with neither — every step. */
    fun shouldBreak(index: Int, unitId: String): Boolean = when {
        // `--break-step` overrides `--break`: with both given, the unit ids are ignored. An empty
        // step set breaks nothing.
        breakSteps != null -> index in breakSteps
        else -> breakUnits?.contains(unitId) ?: true
    }

    companion object {

        /** Converts a loaded ignore source into [IgnoreRules]. */
        fun IgnoreSource.toIgnoreRules(): IgnoreRules {
            return IgnoreRules(
                ids = ids().toSet(),
                lines = lines().toSet(),
                sites = sites().toSet(),
            )
        }

        /** `750` / `45s` / `30m` / `2h` → millis; bare number = millis; null if unparseable or not positive. */
        fun parseDuration(value: String): Long? {
            // Input is trimmed and lowercased, so " 45S " parses. No sign or decimal is accepted,
            // so "-5s" and "1.5s" give null.
            val match =
                Regex("""(\d+)(ms|s|m|h)?""").matchEntire(value.trim().lowercase()) ?: return null
            // Guards a digit string too long for a Long, such as twenty digits.
            val n = match.groupValues[1].toLongOrNull() ?: return null
            // An absent unit leaves group 2 as "", which counts as milliseconds.
            val mult = when (match.groupValues[2]) {
                "", "ms" -> 1L   // "ms" or a bare number → millis
                "s" -> 1_000L
                "m" -> 60_000L
                else -> 3_600_000L   // "h"
            }
            // "0" and "0h" give null. For example, "45s" gives 45_000 and "2h" gives 7_200_000.
            return (n * mult).takeIf { it > 0 }
        }
    }
}
