package elnonix;

import java.util.List;

/**
 * A report over units: the screens each reached (coverage), or the mutants each had and how the
 * flows took them (mutation). [score] is the share of killed mutants in percent, null without mutants.
 */
public record ReportData(String kind, List<UnitReport> units, int killed, int survived, Integer score) {
    public record UnitReport(String id, Coverage coverage, List<Mutant> mutants) {
    }

    public record Coverage(List<String> screens) {
    }

    /** One broken step: its [id], 1-based [step] index, the [line] as broken, and KILLED or SURVIVED. */
    public record Mutant(String id, int step, String channel, String line, String outcome, String message) {
    }
}
