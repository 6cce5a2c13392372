/*
 * Drives server ticks through the console example to check the mod's periodic work. That work is
 * the stored entity pressure snapshot and its warning, automatic cleanup of loose items and orbs,
 * and the experimental parallel analysis, whose job counts and result appear in the status line.
 * Each test sets a short interval in its config and advances time with tick lines. What each
 * status line shows therefore depends on how many ticks have passed before it runs.
 */
package com.example.forcedmulticore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TickTest {
    private static final String STATUS = "multicorecpu status";
    private static final String ZOMBIE = "summon minecraft:zombie 0 0 0";

    @TempDir
    Path gameFolder;

    /**
     * A limit of -1 keeps trailing empty pieces, so occurrences equal pieces minus one even when
     * the text ends the output. For example, "a,b," split on "," gives 3 pieces, so 2 occurrences.
     */
    private static int count(final String output, final String text) {
        return output.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void pressureIsStoredEachIntervalAndWarnedAtTheThreshold() throws Exception {
        // With an interval of 20, nothing is stored after 19 ticks (total=0). The 20th tick stores
        // two zombies, which is below the threshold of 3, so there is no warning. Twenty ticks
        // later, four zombies reach the threshold and give the only warning.
        final String output = Console.run(gameFolder, "[entityPressureGuard]\nentityPressureIntervalTicks = 20\nentityWarningThreshold = 3\n",
            List.of(ZOMBIE, ZOMBIE, "tick 19", STATUS, "tick", STATUS, ZOMBIE, ZOMBIE, "tick 20", STATUS));

        assertTrue(output.contains("entityPressure=total=0,"), output);
        assertTrue(output.contains("entityPressure=total=2, looseItemsOrXp=0, topTypes=minecraft:zombie=2, cleaned=0"), output);
        assertTrue(output.contains("[MultiCore Helper] Entity pressure: total=4, looseItemsOrXp=0, topTypes=minecraft:zombie=4"), output);
        assertEquals(1, count(output, "Entity pressure:"), output);
        assertTrue(output.contains("entityPressure=total=4,"), output);
    }

    @Test
    void autoCleanupRemovesUpToItsCapWhileTotalIsAtTheEmergencyThreshold() throws Exception {
        // Two items and two zombies make 4. At tick 20, 4 is at least the emergency threshold of
        // 3, so one item goes (cap 1). At tick 40, a total of 3 still qualifies and the other item
        // goes. At tick 60, 2 is below 3, so there are exactly two cleanups.
        final String output = Console.run(gameFolder, "[entityPressureGuard]\nentityPressureIntervalTicks = 20\n"
                + "autoCleanupLooseEntities = true\nentityEmergencyThreshold = 3\nmaxAutoCleanupPerPass = 1\n",
            List.of("summon minecraft:item 0 0 0", ZOMBIE, "summon minecraft:item 0 0 0", ZOMBIE, "tick 60", "multicorecpu entities"));

        assertTrue(output.contains("Auto-cleaned 1 loose item/xp entities because entity pressure reached 4"), output);
        assertTrue(output.contains("Auto-cleaned 1 loose item/xp entities because entity pressure reached 3"), output);
        assertEquals(2, count(output, "Auto-cleaned"), output);
        assertTrue(output.contains("total=2, looseItemsOrXp=0, topTypes=minecraft:zombie=2\n"
            + "[MultiCore Helper] cleanedLooseEntities=2, autoCleanup=true"), output);
    }

    @Test
    void analysisSplitsSnapshotsIntoBatchesAndMergesThem() throws Exception {
        final String output = Console.run(gameFolder, "[experimentalMultithreading]\nanalysisIntervalTicks = 1\nentityBatchSize = 2\n",
            List.of("tick", STATUS, "summon minecraft:zombie 3 4 0", "summon minecraft:item 0 0 10", "summon minecraft:zombie 6 8 0",
                "tick", STATUS));

        // Per batch: XOR of both UUID halves, plus the type id's hash, entity by entity; the batches are XORed.
        final Matcher summoned = Pattern.compile("Summoned (\\S+) (\\S+) in").matcher(output);
        long checksum = 0L;
        long batch = 0L;
        for (int index = 1; summoned.find(); index++) {
            final UUID uuid = UUID.fromString(summoned.group(2));
            batch = (batch ^ uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits()) + summoned.group(1).hashCode();
            // Batches of 2 close after the second entity, and index 3 closes the last batch of
            // one, matching the mod's split of three snapshots into two jobs.
            if (index % 2 == 0 || index == 3) {
                checksum ^= batch;
                batch = 0L;
            }
        }

        // The first status comes before any summon, so that tick found no entities and submitted
        // no job.
        assertTrue(output.contains("jobsSubmitted=0, jobsCompleted=0, snapshotsProcessed=0"), output);
        assertTrue(output.contains("jobsSubmitted=2, jobsCompleted=2, snapshotsProcessed=3"), output);
        // The distances from the origin are 5, 10 and 10, so distanceScore is 25. The checksum is
        // compared in its unsigned decimal form.
        assertTrue(output.contains("lastParallelResult=entities=3, distanceScore=25.00, checksum=" + Long.toUnsignedString(checksum) + ","), output);
    }

    @Test
    void analysisTakesAtMostMaxEntitiesPerAnalysis() throws Exception {
        final String output = Console.run(gameFolder, "[experimentalMultithreading]\nanalysisIntervalTicks = 1\nmaxEntitiesPerAnalysis = 2\n",
            List.of("summon minecraft:zombie 3 4 0", "summon minecraft:zombie 0 0 10", "summon minecraft:zombie 6 8 0", "tick", STATUS));

        // Of the three zombies, only the first two summoned are analysed: distances 5 and 10 give
        // 15.
        assertTrue(output.contains("jobsSubmitted=1, jobsCompleted=1, snapshotsProcessed=2"), output);
        assertTrue(output.contains("lastParallelResult=entities=2, distanceScore=15.00,"), output);
    }

    @Test
    void analysisSwitchedOffRunsNoJob() throws Exception {
        // With parallelEntityAnalysis off, a zombie and two ticks at interval 1 still submit
        // nothing.
        final String output = Console.run(gameFolder, "[experimentalMultithreading]\nparallelEntityAnalysis = false\nanalysisIntervalTicks = 1\n",
            List.of(ZOMBIE, "tick 2", STATUS));

        assertTrue(output.contains("jobsSubmitted=0, jobsCompleted=0, snapshotsProcessed=0"), output);
    }
}
