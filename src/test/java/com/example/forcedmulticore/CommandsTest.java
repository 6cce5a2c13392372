/*
 * Checks the multicorecpu entities, cleanup and status commands end to end: each test feeds
 * console lines to the console example through Console.run and searches the printed output. The
 * run helper puts six shared summons first, spread over the overworld and the nether: three
 * zombies, two items and one experience orb. So every test that uses it starts from the same
 * counts, while a test that calls Console.run directly starts from an empty world. Each assertion
 * passes the whole output as its message, so a failure shows everything that was printed.
 */
package com.example.forcedmulticore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    /**
     * These give total=6 and looseItemsOrXp=3. The fourth line puts a zombie in the nether, so a
     * total of 6 proves that every level is counted, not just the overworld.
     */
    private static final List<String> SIX_ENTITIES = List.of(
        "summon minecraft:item 1 64 1",
        "summon minecraft:zombie 2 64 2",
        "summon minecraft:experience_orb 3 64 3",
        "summon minecraft:zombie 4 64 4 minecraft:the_nether",
        "summon minecraft:item 5 64 5",
        "summon minecraft:zombie 6 64 6");

    @TempDir
    Path gameFolder;

    /**
     * The extra lines run after the six shared summons. An empty command array makes Console.run
     * start MAIN with no argument, so the console gets its default permission level.
     */
    private String run(final String config, final List<String> lines, final String... command) throws Exception {
        final List<String> all = new ArrayList<>(SIX_ENTITIES);
        all.addAll(lines);
        return Console.run(gameFolder, config, all, command);
    }

    @Test
    void entitiesCountsAllLevelsWithTypesHighestFirst() throws Exception {
        final String output = run(null, List.of("multicorecpu entities", "multicorecpu status"));

        final String counted = "total=6, looseItemsOrXp=3, topTypes=minecraft:zombie=3, minecraft:item=2, minecraft:experience_orb=1";
        // The entities command prints the counts, then a second line with the cleanup tally and
        // the autoCleanup setting. Status repeats the same counts after entityPressure=.
        assertTrue(output.contains("[MultiCore Helper] " + counted + "\n[MultiCore Helper] cleanedLooseEntities=0, autoCleanup=false"), output);
        assertTrue(output.contains("entityPressure=" + counted + ", cleaned=0"), output);
    }

    @Test
    void entitiesKeepsOnlyTheFiveMostCommonTypes() throws Exception {
        final List<String> lines = new ArrayList<>();
        // Type n is summoned n times into the end, 1+2+...+6 = 21 entities. type1 has the fewest,
        // so it is the one left out of the top five.
        for (int type = 1; type <= 6; type++) {
            for (int count = 0; count < type; count++) {
                lines.add("summon test:type" + type + " 0 0 0 minecraft:the_end");
            }
        }
        lines.add("multicorecpu entities");
        final String output = Console.run(gameFolder, null, lines);

        assertTrue(output.contains("total=21, looseItemsOrXp=0, topTypes=test:type6=6, test:type5=5, test:type4=4, test:type3=3, test:type2=2\n"), output);
    }

    @Test
    void cleanupRemovesOnlyItemsAndOrbsAndCountsThem() throws Exception {
        // Cleanup removes the two items and the orb and leaves the three zombies, so the status
        // that follows reports cleaned=3.
        final String output = run(null, List.of("multicorecpu cleanup", "multicorecpu status"));

        assertTrue(output.contains("[MultiCore Helper] Cleaned 3 loose item/xp entities.\n"
            + "[MultiCore Helper] total=3, looseItemsOrXp=0, topTypes=minecraft:zombie=3\n"), output);
        assertTrue(output.contains("entityPressure=total=3, looseItemsOrXp=0, topTypes=minecraft:zombie=3, cleaned=3"), output);
    }

    @Test
    void cleanupLimitCountsAcrossAllLevelsTogether() throws Exception {
        // Six shared entities plus one nether item make 7, four of them loose. The limit of 2
        // removes two, leaving total 5 and looseItemsOrXp=2. A limit applied per level would have
        // removed three: two in the overworld and one in the nether.
        final String output = run("[entityPressureGuard]\nmanualCleanupLimit = 2\n",
            List.of("summon minecraft:item 0 0 0 minecraft:the_nether", "multicorecpu cleanup"));

        assertTrue(output.contains("Cleaned 2 loose item/xp entities.\n[MultiCore Helper] total=5, looseItemsOrXp=2,"), output);
    }

    @Test
    void cleanupNeedsPermissionLevelTwoAndUnknownCommandsAreErrors() throws Exception {
        // Console.MAIN with argument 0 starts the console at permission level 0. Cleanup is then
        // refused with the same error as a bare or unknown subcommand, while entities still runs.
        final String output = run(null, List.of("multicorecpu cleanup", "multicorecpu", "multicorecpu nothing", "multicorecpu entities"),
            Console.MAIN, "0");

        assertTrue(output.contains("Error: Unknown or incomplete command: multicorecpu cleanup"), output);
        assertTrue(output.contains("Error: Unknown or incomplete command: multicorecpu\n"), output);
        assertTrue(output.contains("Error: Unknown or incomplete command: multicorecpu nothing"), output);
        assertTrue(output.contains("total=6, looseItemsOrXp=3,"), output);
        assertEquals(-1, output.indexOf("Cleaned"), output);
    }
}
