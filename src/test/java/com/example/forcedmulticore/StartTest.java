/*
 * Starts the console example and checks what happens at load and setup. It covers the creative tab
 * listing, the config file the mod writes, how edited or invalid values are handled, how the
 * worker thread count and the Netty eventLoopThreads property are chosen, and that turning tuning
 * off leaves the server running. PROCESSORS and COMMON_POOL_PARALLELISM are read in this test JVM
 * and compared with what the child JVM prints, so both JVMs must see the same processor count.
 */
package com.example.forcedmulticore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    private static final String STATUS = "multicorecpu status";
    private static final int PROCESSORS = Runtime.getRuntime().availableProcessors();
    private static final int COMMON_POOL_PARALLELISM = ForkJoinPool.getCommonPoolParallelism();

    @TempDir
    Path gameFolder;

    @Test
    void loadingListsTheCreativeTabWithItsTitleInEnglish() throws Exception {
        final String output = Console.run(gameFolder, null, List.of());

        // The title shows as its translation key because the console has no language files. The
        // English name is therefore checked in the mod's lang resource instead.
        assertTrue(output.contains("Creative tab forcedmulticore:main: title=itemGroup.forcedmulticore, "
            + "icon=forcedmulticore:cpu_core, items=[forcedmulticore:cpu_core]"), output);
        try (InputStream lang = getClass().getResourceAsStream("/assets/forcedmulticore/lang/en_us.json")) {
            final String english = new String(lang.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(english.contains("\"itemGroup.forcedmulticore\": \"MultiCore Helper\""), english);
            assertTrue(english.contains("\"item.forcedmulticore.cpu_core\""), english);
        }
    }

    @Test
    void configFileIsWrittenThenEditedValuesTakeEffectAndInvalidOnesAreReset() throws Exception {
        // A first run without a config makes the mod write the default file, which is then read
        // back to check section order and default values.
        Console.run(gameFolder, null, List.of());
        final String written = Files.readString(Console.configFile(gameFolder));
        assertTrue(written.indexOf("[cpu]") < written.indexOf("[experimentalMultithreading]")
            && written.indexOf("[experimentalMultithreading]") < written.indexOf("[entityPressureGuard]"), written);
        assertTrue(written.contains("# Hard upper limit for automatic or configured worker threads.\n\tmaxWorkerThreads = 32"), written);
        assertTrue(written.contains("manualCleanupLimit = 2048"), written);

        // workerThreads goes from 0 to 2. maxWorkerThreads = 0 and a quoted tuneNettyThreads are
        // invalid, so the next run must reset them to 32 and true while keeping the valid 2.
        Files.writeString(Console.configFile(gameFolder), written.replace("workerThreads = 0", "workerThreads = 2")
            .replace("maxWorkerThreads = 32", "maxWorkerThreads = 0")
            .replace("tuneNettyThreads = true", "tuneNettyThreads = \"yes\""));
        final String output = Console.run(gameFolder, null, List.of(STATUS));

        assertTrue(output.contains("requested worker threads: 2,"), output);
        // With tuneNettyThreads on, the Netty property follows the 2 requested threads.
        assertTrue(output.contains("Netty eventLoopThreads=2"), output);
        final String corrected = Files.readString(Console.configFile(gameFolder));
        assertTrue(corrected.contains("workerThreads = 2") && corrected.contains("maxWorkerThreads = 32")
            && corrected.contains("tuneNettyThreads = true"), corrected);
    }

    @Test
    void automaticThreadsKeepOneProcessorFreeAndReplaceBlankProperties() throws Exception {
        // A blank -Dio.netty.eventLoopThreads is passed, yet status must show the computed count,
        // so a blank property is treated as unset and replaced.
        final String output = Console.run(gameFolder, null, List.of(STATUS), "-Dio.netty.eventLoopThreads= ", Console.MAIN);

        // The automatic count is processors minus one, at least 1 and at most the default cap of
        // 32. For example, 8 processors give 7 and 1 processor gives 1.
        final int expected = Math.min(32, Math.max(1, PROCESSORS - 1));
        assertTrue(output.contains("[MultiCore Helper] enabled=true, detectedProcessors=" + PROCESSORS
            + ", workerThreads=" + expected + ", detail=properties applied"), output);
        assertTrue(output.contains("ForkJoin parallelism=" + COMMON_POOL_PARALLELISM + ", Netty eventLoopThreads=" + expected), output);
        assertTrue(output.contains("workerPool=threads=" + expected + ","), output);
    }

    @Test
    void configuredThreadsAreClampedAndAPropertyAlreadySetIsKept() throws Exception {
        // workerThreads = 64 is above maxWorkerThreads = PROCESSORS + 1, so the request is clamped
        // to that cap; with 8 processors it reads 9. The preset eventLoopThreads=7 stays at 7
        // because overrideExistingProperties is not set.
        final String output = Console.run(gameFolder, "[cpu]\nworkerThreads = 64\nmaxWorkerThreads = " + (PROCESSORS + 1) + "\n",
            List.of(STATUS), "-Dio.netty.eventLoopThreads=7", Console.MAIN);

        assertTrue(output.contains("requested worker threads: " + (PROCESSORS + 1) + ","), output);
        // The common pool was made before setup, so the parallelism set at setup is not in force.
        assertTrue(output.contains("ForkJoin parallelism=" + COMMON_POOL_PARALLELISM + ", Netty eventLoopThreads=7"), output);
    }

    @Test
    void overrideExistingPropertiesReplacesAPropertyAlreadySet() throws Exception {
        // Same preset of 7, but overrideExistingProperties makes the mod replace it with the 2
        // from workerThreads.
        final String output = Console.run(gameFolder, "[cpu]\nworkerThreads = 2\noverrideExistingProperties = true\n", List.of(STATUS),
            "-Dio.netty.eventLoopThreads=7", Console.MAIN);

        assertTrue(output.contains("ForkJoin parallelism=" + COMMON_POOL_PARALLELISM + ", Netty eventLoopThreads=2"), output);
    }

    @Test
    void disabledTuningStartsNoPoolAndTheServerKeepsRunning() throws Exception {
        // A zombie, two ticks and analysisIntervalTicks = 1 would run analysis if a pool existed.
        // With enabled = false, no pool starts, no job is submitted and no exception is printed.
        final String output = Console.run(gameFolder, "[cpu]\nenabled = false\n[experimentalMultithreading]\nanalysisIntervalTicks = 1\n",
            List.of("summon minecraft:zombie 1 2 3", "tick 2", STATUS));

        assertTrue(output.contains("[MultiCore Helper] disabled, detected CPU threads: " + PROCESSORS + ", detail: disabled in config"), output);
        assertTrue(output.contains("ForkJoin parallelism=" + COMMON_POOL_PARALLELISM + ", Netty eventLoopThreads=default"), output);
        assertTrue(output.contains("workerPool=not started, jobsSubmitted=0, jobsCompleted=0, snapshotsProcessed=0"), output);
        assertEquals(-1, output.indexOf("Exception"), output);
    }
}
