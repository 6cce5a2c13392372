/*
 * Sets JVM thread-count properties from a common config at setup, builds a fixed-size worker pool,
 * and on server ticks periodically measures entity load and runs a parallel analysis over entity
 * snapshots. Setup runs applyTuning, and its TuningReport decides whether rebuildWorkerPool
 * creates the pool that onServerTick later reads. The tick handler captures snapshots on its own
 * thread, splits them into batches for the pool, and merges the batch results into
 * lastAnalysisResult once every future finishes; analysisRunning keeps only one pass in flight.
 * Shared volatile reports and atomic counters feed the /multicorecpu status, entities and cleanup
 * commands, and cleanup discards item and experience-orb entities up to a configured limit.
 */
package com.example.forcedmulticore;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(MultiCoreHelperForge.MOD_ID)
public final class MultiCoreHelperForge {
    public static final String MOD_ID = "forcedmulticore";

    /**
     * System property keys written by applyTuning; the Netty key is also read back in statusLines,
     * which shows "default" when it is unset.
     */
    private static final String FORK_JOIN_PARALLELISM = "java.util.concurrent.ForkJoinPool.common.parallelism";
    private static final String NETTY_EVENT_LOOP_THREADS = "io.netty.eventLoopThreads";
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These registers are attached to the mod event bus in the constructor, and their entries
     * exist only once that bus fires registration, so CPU_CORE.get() must not run before then.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.f_279569_, MOD_ID);

    public static final RegistryObject<Item> CPU_CORE = ITEMS.register("cpu_core", () -> new Item(new Item.Properties()));

    /**
     * The builder lambdas call CPU_CORE.get() lazily, so the item is looked up when the tab is
     * built, not when this field is initialised.
     */
    public static final RegistryObject<CreativeModeTab> MAIN_TAB = CREATIVE_TABS.register("main", () -> CreativeModeTab.builder()
        .m_257941_(Component.m_237115_("itemGroup." + MOD_ID))
        .m_257737_(() -> new ItemStack(CPU_CORE.get()))
        .m_257501_((parameters, output) -> output.m_246326_(CPU_CORE.get()))
        .m_257652_());

    /**
     * Both are assigned in the static block below from one builder: CommonConfig must define every
     * value before build() is called, or the spec would lack them.
     */
    private static final ForgeConfigSpec COMMON_SPEC;
    private static final CommonConfig CONFIG;

    // Created during common setup, then reused for scheduled analysis.
    private static volatile ExecutorService workerPool;
    /**
     * Each report is replaced whole and never mutated, so a reader on any thread sees either the
     * old or the new object; the initial values let status lines print before setup or before the
     * first pass.
     */
    private static volatile TuningReport lastReport = TuningReport.notApplied();
    private static volatile ParallelAnalysisResult lastAnalysisResult = ParallelAnalysisResult.empty();
    private static volatile EntityPressureReport lastEntityPressure = EntityPressureReport.empty();

    /**
     * Claimed by compareAndSet in onServerTick and cleared either when no snapshots were captured
     * or in the allOf completion handler; while it is true, new analysis passes are skipped.
     */
    private static final AtomicBoolean analysisRunning = new AtomicBoolean(false);
    /**
     * Counted per batch, not per entity; jobsSubmitted minus jobsCompleted is the number of
     * batches still queued or running.
     */
    private static final AtomicLong jobsSubmitted = new AtomicLong();
    private static final AtomicLong jobsCompleted = new AtomicLong();
    private static final AtomicLong snapshotsProcessed = new AtomicLong();
    private static final AtomicLong entitiesCleaned = new AtomicLong();
    /**
     * Time from dispatching a pass on the tick thread until its merge finished, in nanoseconds.
     */
    private static final AtomicLong lastAnalysisNanos = new AtomicLong();

    /**
     * Counts every END-phase tick, including ones where the server lookup returns null, because
     * the increment comes before that check; the interval checks use it modulo their tick
     * settings.
     */
    private static int serverTicks;

    static {
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        CONFIG = new CommonConfig(builder);
        COMMON_SPEC = builder.build();
    }

    public MultiCoreHelperForge() {
        final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(modBus);
        CREATIVE_TABS.register(modBus);

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, COMMON_SPEC);
        modBus.addListener(this::onCommonSetup);

        MinecraftForge.EVENT_BUS.register(this);
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // When tuning is disabled no pool is built, workerPool stays null, and onServerTick never
        // dispatches analysis.
        event.enqueueWork(() -> {
            lastReport = applyTuning();
            if (lastReport.enabled) {
                rebuildWorkerPool(lastReport.workerThreads);
            }
            LOGGER.info("[MultiCore Helper] {}", lastReport.toLogLine());
        });
    }

    /**
     * Computes the worker count, optionally writes the two system properties, and returns the
     * report that setup stores in lastReport.
     */
    private static TuningReport applyTuning() {
        final int detectedProcessors = Math.max(1, Runtime.getRuntime().availableProcessors());

        if (!CONFIG.enabled.get()) {
            return new TuningReport(false, detectedProcessors, 0, "disabled in config");
        }

        // Example: 8 processors with 1 reserved gives 7; reserving 64 on 8 processors gives max(1,
        // -56) = 1.
        final int automaticThreads = Math.max(1, detectedProcessors - CONFIG.reserveThreadsForSystem.get());
        final int configuredThreads = CONFIG.workerThreads.get();
        // A configured value of 0 means automatic; any positive value replaces the automatic
        // count, and then the maxWorkerThreads cap applies to either, e.g. 7 stays 7 and 100
        // becomes 32 with the default cap.
        int workerThreads = configuredThreads > 0 ? configuredThreads : automaticThreads;
        workerThreads = clamp(workerThreads, 1, CONFIG.maxWorkerThreads.get());

        if (CONFIG.tuneForkJoinPool.get()) {
            setPropertyIfAllowed(FORK_JOIN_PARALLELISM, Integer.toString(workerThreads), CONFIG.overrideExistingProperties.get());
        }

        if (CONFIG.tuneNettyThreads.get()) {
            setPropertyIfAllowed(NETTY_EVENT_LOOP_THREADS, Integer.toString(workerThreads), CONFIG.overrideExistingProperties.get());
        }

        if (CONFIG.preWarmCommonPool.get()) {
            // Submits an empty task and waits for it, which forces the common pool to be created
            // and to start a thread at this point.
            ForkJoinPool.commonPool().submit(() -> { }).join();
        }

        return new TuningReport(true, detectedProcessors, workerThreads, "properties applied");
    }

    /**
     * Synchronized so overlapping rebuilds cannot interleave; the new pool is published before the
     * old one is shut down, so once built, workerPool is never null for the tick handler.
     */
    private static synchronized void rebuildWorkerPool(final int workerThreads) {
        final ExecutorService oldPool = workerPool;
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never exceeds
        // workerThreads threads and extra batches wait in the queue.
        workerPool = new ThreadPoolExecutor(
            workerThreads,
            workerThreads,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new NamedThreadFactory()
        );

        if (oldPool != null) {
            // shutdownNow interrupts tasks still running on the old pool and drops queued ones.
            oldPool.shutdownNow();
        }
    }

    /**
     * An existing non-blank value is kept unless overriding is allowed: with
     * -Dio.netty.eventLoopThreads=4 and override off, 4 stays; a blank or missing value is always
     * replaced.
     */
    private static void setPropertyIfAllowed(final String key, final String value, final boolean overrideExisting) {
        final String currentValue = System.getProperty(key);
        if (!overrideExisting && currentValue != null && !currentValue.trim().isEmpty()) {
            LOGGER.debug("[MultiCore Helper] Kept existing {}={}", key, currentValue);
            return;
        }

        System.setProperty(key, value);
        LOGGER.debug("[MultiCore Helper] Set {}={}", key, value);
    }

    @SubscribeEvent
    public void onRegisterCommands(final RegisterCommandsEvent event) {
        final CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Registers /multicorecpu with status, entities and cleanup; only cleanup carries a
        // requires predicate, so the other two have no such check.
        dispatcher.register(Commands.m_82127_("multicorecpu")
            .then(Commands.m_82127_("status").executes(context -> sendStatus(context.getSource())))
            .then(Commands.m_82127_("entities").executes(context -> sendEntityStatus(context.getSource())))
            .then(Commands.m_82127_("cleanup")
                .requires(source -> source.m_6761_(2))
                .executes(context -> cleanupLooseEntities(context.getSource()))));
    }

    /**
     * Sends each stored status line as its own message and always returns 1, since nothing here
     * can fail.
     */
    private static int sendStatus(final CommandSourceStack source) {
        for (final String line : statusLines()) {
            source.m_288197_(() -> Component.m_237113_(line), false);
        }

        return 1;
    }

    /**
     * Reads only stored reports and counters, so it never walks entities; the entity line reflects
     * the last tick inspection or command, not the present.
     */
    public static List<String> statusLines() {
        final List<String> lines = new ArrayList<>();
        lines.add("[MultiCore Helper] " + lastReport.toHumanLine());
        // The common pool reads its parallelism property once, when it is created, which is before
        // mods load, so the parallelism in force is shown rather than the property.
        lines.add("[MultiCore Helper] ForkJoin parallelism=" + ForkJoinPool.getCommonPoolParallelism()
            + ", Netty eventLoopThreads=" + System.getProperty(NETTY_EVENT_LOOP_THREADS, "default"));
        lines.add("[MultiCore Helper] workerPool=" + describeWorkerPool()
            + ", jobsSubmitted=" + jobsSubmitted.get()
            + ", jobsCompleted=" + jobsCompleted.get()
            + ", snapshotsProcessed=" + snapshotsProcessed.get());
        // Converts nanoseconds to milliseconds with three decimals, e.g. 1234567 ns prints as
        // 1.235.
        lines.add("[MultiCore Helper] lastParallelResult=" + lastAnalysisResult.toHumanLine()
            + ", lastTimeMs=" + String.format(Locale.ROOT, "%.3f", lastAnalysisNanos.get() / 1_000_000.0D));
        lines.add("[MultiCore Helper] entityPressure=" + lastEntityPressure.toHumanLine()
            + ", cleaned=" + entitiesCleaned.get());
        return lines;
    }

    @SubscribeEvent
    public void onServerTick(final TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick advances serverTicks once rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        serverTicks++;
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Entity pressure is only inspected once per configured interval.
        if (CONFIG.entityPressureGuard.get() && serverTicks % CONFIG.entityPressureIntervalTicks.get() == 0) {
            final EntityPressureReport pressure = inspectEntityPressure(server);
            lastEntityPressure = pressure;

            // The warning and the emergency cleanup use separate thresholds checked independently;
            // neither is required to be below the other.
            if (pressure.totalEntities >= CONFIG.entityWarningThreshold.get()) {
                LOGGER.warn("[MultiCore Helper] Entity pressure: {}", pressure.toHumanLine());
            }

            if (CONFIG.autoCleanupLooseEntities.get() && pressure.totalEntities >= CONFIG.entityEmergencyThreshold.get()) {
                // Removal is capped per pass, so one pass may leave loose entities behind; the
                // next interval removes more if the total stays at or above the emergency
                // threshold.
                final int cleaned = cleanupLooseEntities(server, CONFIG.maxAutoCleanupPerPass.get());
                if (cleaned > 0) {
                    entitiesCleaned.addAndGet(cleaned);
                    LOGGER.warn("[MultiCore Helper] Auto-cleaned {} loose item/xp entities because entity pressure reached {}", cleaned, pressure.totalEntities);
                }
            }
        }

        // Worker tasks only receive immutable snapshots; entity objects are never passed to worker threads.
        final ExecutorService pool = workerPool;
        // The compareAndSet comes last so the flag is only claimed after every other check passes;
        // if a previous pass is still running, this tick's pass is skipped, not queued.
        if (!CONFIG.parallelEntityAnalysis.get() || serverTicks % CONFIG.analysisIntervalTicks.get() != 0 || pool == null || !analysisRunning.compareAndSet(false, true)) {
            return;
        }

        // Snapshots are copied on the tick thread, so workers read only these copies.
        final List<EntitySnapshot> snapshots = captureEntitySnapshots(server, CONFIG.maxEntitiesPerAnalysis.get());
        if (snapshots.isEmpty()) {
            // Without this reset the flag would stay set, since no completion handler exists to
            // clear it, and no later pass would run.
            analysisRunning.set(false);
            return;
        }

        final long startNanos = System.nanoTime();
        // Example: 600 snapshots with batch size 256 become batches of 256, 256 and 88, so three
        // jobs are submitted.
        final List<List<EntitySnapshot>> batches = partition(snapshots, Math.max(1, CONFIG.entityBatchSize.get()));
        final List<CompletableFuture<PartialAnalysisResult>> futures = new ArrayList<>();

        for (List<EntitySnapshot> batch : batches) {
            jobsSubmitted.incrementAndGet();
            // whenComplete returns a new future that fails in the same way as the task, which is
            // what merge later checks to skip failed batches.
            futures.add(CompletableFuture.supplyAsync(() -> analyzeBatch(batch), pool)
                .whenComplete((result, throwable) -> {
                    jobsCompleted.incrementAndGet();
                    if (throwable != null) {
                        LOGGER.warn("[MultiCore Helper] Worker task failed", throwable);
                    }
                }));
        }

        // allOf completes once every batch future is done, normally or exceptionally, so merge
        // only sees finished futures; the handler runs on the thread that completed the last one,
        // and finally clears the flag even if merging throws.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .whenComplete((ignored, throwable) -> {
                try {
                    final ParallelAnalysisResult merged = ParallelAnalysisResult.merge(futures);
                    lastAnalysisResult = merged;
                    snapshotsProcessed.addAndGet(merged.entityCount);
                    lastAnalysisNanos.set(System.nanoTime() - startNanos);
                } finally {
                    analysisRunning.set(false);
                }
            });
    }

    /**
     * Performs a fresh inspection instead of showing the cached one, and stores it so the status
     * command shows it too.
     */
    private static int sendEntityStatus(final CommandSourceStack source) {
        final MinecraftServer server = source.m_81377_();
        lastEntityPressure = inspectEntityPressure(server);
        source.m_288197_(() -> Component.m_237113_("[MultiCore Helper] " + lastEntityPressure.toHumanLine()), false);
        source.m_288197_(() -> Component.m_237113_("[MultiCore Helper] cleanedLooseEntities=" + entitiesCleaned.get()
            + ", autoCleanup=" + CONFIG.autoCleanupLooseEntities.get()), false);
        return 1;
    }

    /**
     * Returns the number removed as the command result, then re-inspects so the reply shows the
     * count after removal.
     */
    private static int cleanupLooseEntities(final CommandSourceStack source) {
        final int cleaned = cleanupLooseEntities(source.m_81377_(), CONFIG.manualCleanupLimit.get());
        entitiesCleaned.addAndGet(cleaned);
        lastEntityPressure = inspectEntityPressure(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("[MultiCore Helper] Cleaned " + cleaned + " loose item/xp entities."), true);
        source.m_288197_(() -> Component.m_237113_("[MultiCore Helper] " + lastEntityPressure.toHumanLine()), false);
        return cleaned;
    }

    /**
     * AtomicIntegers serve as mutable counters inside the lambdas; the walk runs on the calling
     * thread, and registry types without a key are counted under "unknown".
     */
    private static EntityPressureReport inspectEntityPressure(final MinecraftServer server) {
        final Map<String, Integer> countsByType = new HashMap<>();
        final AtomicInteger totalEntities = new AtomicInteger();
        final AtomicInteger looseEntities = new AtomicInteger();

        server.m_129785_().forEach(level -> level.m_8583_().forEach(entity -> {
            totalEntities.incrementAndGet();

            if (isLooseEntity(entity)) {
                looseEntities.incrementAndGet();
            }

            final ResourceLocation typeName = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            countsByType.merge(typeName == null ? "unknown" : typeName.toString(), 1, Integer::sum);
        }));

        final List<Map.Entry<String, Integer>> topTypes = new ArrayList<>(countsByType.entrySet());
        // Sorts by count, highest first, then keeps at most five; types with equal counts keep the
        // HashMap's iteration order, which is unspecified.
        topTypes.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));
        if (topTypes.size() > 5) {
            topTypes.subList(5, topTypes.size()).clear();
        }

        return new EntityPressureReport(totalEntities.get(), looseEntities.get(), topTypes);
    }

    /**
     * Collects up to maxToRemove item and experience-orb entities in walk order and discards them
     * afterwards; returns the number discarded, which is at most maxToRemove.
     */
    private static int cleanupLooseEntities(final MinecraftServer server, final int maxToRemove) {
        final List<Entity> looseEntities = new ArrayList<>();

        server.m_129785_().forEach(level -> level.m_8583_().forEach(entity -> {
            // This return only skips the current entity; the walk still visits every remaining
            // entity after the limit is reached.
            if (looseEntities.size() >= maxToRemove) {
                return;
            }

            if (isLooseEntity(entity)) {
                looseEntities.add(entity);
            }
        }));

        // Discarding removes an entity from its level's live entity collection, so it is done
        // after the walk over that collection.
        looseEntities.forEach(Entity::m_146870_);
        return looseEntities.size();
    }

    private static boolean isLooseEntity(final Entity entity) {
        return entity instanceof ItemEntity || entity instanceof ExperienceOrb;
    }

    /**
     * Copies UUID, registry type name and position for up to maxEntities entities in walk order;
     * entities past the cap are not analysed in that pass, and the walk still visits them.
     */
    private static List<EntitySnapshot> captureEntitySnapshots(final MinecraftServer server, final int maxEntities) {
        final List<EntitySnapshot> snapshots = new ArrayList<>();

        server.m_129785_().forEach(level -> level.m_8583_().forEach(entity -> {
            if (snapshots.size() >= maxEntities) {
                return;
            }

            final ResourceLocation typeName = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            snapshots.add(new EntitySnapshot(
                entity.m_20148_(),
                typeName == null ? "unknown" : typeName.toString(),
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_()
            ));
        }));

        return snapshots;
    }

    /**
     * Returns subList views of the snapshot list rather than copies; nothing modifies that list
     * after capture, which the views need to stay valid while workers read them.
     */
    private static List<List<EntitySnapshot>> partition(final List<EntitySnapshot> snapshots, final int batchSize) {
        final List<List<EntitySnapshot>> batches = new ArrayList<>();

        for (int index = 0; index < snapshots.size(); index += batchSize) {
            batches.add(snapshots.subList(index, Math.min(snapshots.size(), index + batchSize)));
        }

        return batches;
    }

    /**
     * Sums each snapshot's distance from the origin, so a snapshot at (3, 4, 0) adds 5.0; idScore
     * mixes XOR with addition, so its value depends on snapshot order within the batch.
     */
    private static PartialAnalysisResult analyzeBatch(final List<EntitySnapshot> batch) {
        int count = 0;
        double distanceScore = 0.0D;
        long idScore = 0L;

        for (EntitySnapshot snapshot : batch) {
            count++;
            distanceScore += Math.sqrt((snapshot.x * snapshot.x) + (snapshot.y * snapshot.y) + (snapshot.z * snapshot.z));
            idScore ^= snapshot.uuid.getMostSignificantBits();
            idScore ^= snapshot.uuid.getLeastSignificantBits();
            idScore += snapshot.typeName.hashCode();
        }

        return new PartialAnalysisResult(count, distanceScore, idScore);
    }

    private static String describeWorkerPool() {
        final ExecutorService pool = workerPool;
        // Reports the configured core size plus the active and queued counts at the moment of the
        // call, which can change immediately.
        if (pool instanceof ThreadPoolExecutor threadPool) {
            return "threads=" + threadPool.getCorePoolSize()
                + ", active=" + threadPool.getActiveCount()
                + ", queued=" + threadPool.getQueue().size();
        }

        return pool == null ? "not started" : "running";
    }

    /**
     * Example: clamp(40, 1, 32) is 32 and clamp(0, 1, 32) is 1.
     */
    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Holds only copied values, so worker threads never touch live entities.
     */
    private record EntitySnapshot(UUID uuid, String typeName, double x, double y, double z) {
    }

    private record PartialAnalysisResult(int entityCount, double distanceScore, long idScore) {
    }

    /**
     * Immutable aggregate of one analysis pass; its entityCount is added to snapshotsProcessed
     * after each merge.
     */
    private static final class ParallelAnalysisResult {
        private final int entityCount;
        private final double distanceScore;
        private final long idScore;

        private ParallelAnalysisResult(final int entityCount, final double distanceScore, final long idScore) {
            this.entityCount = entityCount;
            this.distanceScore = distanceScore;
            this.idScore = idScore;
        }

        private static ParallelAnalysisResult empty() {
            return new ParallelAnalysisResult(0, 0.0D, 0L);
        }

        /**
         * Failed and cancelled batches are skipped, so entityCount can be lower than the number of
         * snapshots; counts and distances are summed and checksums combined with XOR, and join
         * cannot block because every future is already complete.
         */
        private static ParallelAnalysisResult merge(final List<CompletableFuture<PartialAnalysisResult>> futures) {
            int entityCount = 0;
            double distanceScore = 0.0D;
            long idScore = 0L;

            for (CompletableFuture<PartialAnalysisResult> future : futures) {
                if (future.isCompletedExceptionally() || future.isCancelled()) {
                    continue;
                }

                final PartialAnalysisResult partial = future.join();
                entityCount += partial.entityCount();
                distanceScore += partial.distanceScore();
                idScore ^= partial.idScore();
            }

            return new ParallelAnalysisResult(entityCount, distanceScore, idScore);
        }

        /**
         * Prints the checksum as unsigned, so an idScore of -1 appears as 18446744073709551615.
         */
        private String toHumanLine() {
            return "entities=" + entityCount
                + ", distanceScore=" + String.format(Locale.ROOT, "%.2f", distanceScore)
                + ", checksum=" + Long.toUnsignedString(idScore);
        }
    }

    /**
     * topTypes holds at most five entries, sorted by count from highest, as built by
     * inspectEntityPressure.
     */
    private static final class EntityPressureReport {
        private final int totalEntities;
        private final int looseEntities;
        private final List<Map.Entry<String, Integer>> topTypes;

        private EntityPressureReport(final int totalEntities, final int looseEntities, final List<Map.Entry<String, Integer>> topTypes) {
            this.totalEntities = totalEntities;
            this.looseEntities = looseEntities;
            this.topTypes = topTypes;
        }

        private static EntityPressureReport empty() {
            return new EntityPressureReport(0, 0, new ArrayList<>());
        }

        private String toHumanLine() {
            return "total=" + totalEntities
                + ", looseItemsOrXp=" + looseEntities
                + ", topTypes=" + formatTopTypes();
        }

        /**
         * Joins entries as "type=count" separated by commas, e.g. "minecraft:item=120,
         * minecraft:zombie=40", or "none" when no entities were seen.
         */
        private String formatTopTypes() {
            if (topTypes.isEmpty()) {
                return "none";
            }

            final List<String> parts = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : topTypes) {
                parts.add(entry.getKey() + "=" + entry.getValue());
            }
            return String.join(", ", parts);
        }
    }

    /**
     * Outcome of applyTuning; workerThreads is 0 whenever enabled is false.
     */
    private static final class TuningReport {
        private final boolean enabled;
        private final int detectedProcessors;
        private final int workerThreads;
        private final String detail;

        private TuningReport(final boolean enabled, final int detectedProcessors, final int workerThreads, final String detail) {
            this.enabled = enabled;
            this.detectedProcessors = detectedProcessors;
            this.workerThreads = workerThreads;
            this.detail = detail;
        }

        /**
         * Placeholder used before setup runs, so status output already shows the processor count.
         */
        private static TuningReport notApplied() {
            return new TuningReport(false, Math.max(1, Runtime.getRuntime().availableProcessors()), 0, "not applied yet");
        }

        private String toLogLine() {
            return String.format(Locale.ROOT,
                "enabled=%s, detectedProcessors=%d, workerThreads=%d, detail=%s",
                enabled,
                detectedProcessors,
                workerThreads,
                detail
            );
        }

        /**
         * The disabled form omits the worker count, since it is 0 in that case.
         */
        private String toHumanLine() {
            if (!enabled) {
                return String.format(Locale.ROOT, "disabled, detected CPU threads: %d, detail: %s", detectedProcessors, detail);
            }

            return String.format(Locale.ROOT,
                "enabled, detected CPU threads: %d, requested worker threads: %d, detail: %s",
                detectedProcessors,
                workerThreads,
                detail
            );
        }
    }

    /**
     * Values are read through get() at each use: thread settings are only consulted during setup,
     * while tick, threshold and cleanup settings are read again on every tick or command.
     */
    private static final class CommonConfig {
        private final ForgeConfigSpec.BooleanValue enabled;
        private final ForgeConfigSpec.IntValue workerThreads;
        private final ForgeConfigSpec.IntValue reserveThreadsForSystem;
        private final ForgeConfigSpec.IntValue maxWorkerThreads;
        private final ForgeConfigSpec.BooleanValue tuneForkJoinPool;
        private final ForgeConfigSpec.BooleanValue tuneNettyThreads;
        private final ForgeConfigSpec.BooleanValue overrideExistingProperties;
        private final ForgeConfigSpec.BooleanValue preWarmCommonPool;

        private final ForgeConfigSpec.BooleanValue parallelEntityAnalysis;
        private final ForgeConfigSpec.IntValue analysisIntervalTicks;
        private final ForgeConfigSpec.IntValue maxEntitiesPerAnalysis;
        private final ForgeConfigSpec.IntValue entityBatchSize;

        private final ForgeConfigSpec.BooleanValue entityPressureGuard;
        private final ForgeConfigSpec.IntValue entityPressureIntervalTicks;
        private final ForgeConfigSpec.IntValue entityWarningThreshold;
        private final ForgeConfigSpec.IntValue entityEmergencyThreshold;
        private final ForgeConfigSpec.BooleanValue autoCleanupLooseEntities;
        private final ForgeConfigSpec.IntValue maxAutoCleanupPerPass;
        private final ForgeConfigSpec.IntValue manualCleanupLimit;

        private CommonConfig(final ForgeConfigSpec.Builder builder) {
            // push and pop group the values into the cpu, experimentalMultithreading and
            // entityPressureGuard sections; each push must be matched by a pop before the next
            // section.
            builder.push("cpu");

            enabled = builder
                .comment("Enable safe multicore tuning hints.")
                .define("enabled", true);

            workerThreads = builder
                .comment("Number of worker threads to request. Set to 0 to auto-detect CPU cores.")
                .defineInRange("workerThreads", 0, 0, 256);

            reserveThreadsForSystem = builder
                .comment("When workerThreads is 0, keep this many logical processors free for the OS and other apps.")
                .defineInRange("reserveThreadsForSystem", 1, 0, 64);

            maxWorkerThreads = builder
                .comment("Hard upper limit for automatic or configured worker threads.")
                .defineInRange("maxWorkerThreads", 32, 1, 256);

            tuneForkJoinPool = builder
                .comment("Set java.util.concurrent.ForkJoinPool.common.parallelism when possible.")
                .define("tuneForkJoinPool", true);

            tuneNettyThreads = builder
                .comment("Set io.netty.eventLoopThreads when possible.")
                .define("tuneNettyThreads", true);

            overrideExistingProperties = builder
                .comment("Override JVM -D properties if they already exist.")
                .define("overrideExistingProperties", false);

            preWarmCommonPool = builder
                .comment("Touch the Java common pool after setting properties.")
                .define("preWarmCommonPool", true);

            builder.pop();

            builder.push("experimentalMultithreading");

            parallelEntityAnalysis = builder
                .comment("Run a real multi-threaded entity snapshot analysis on worker threads. World data is captured on the server thread; workers only process immutable snapshots.")
                .define("parallelEntityAnalysis", true);

            // Used as a modulus of serverTicks, so the minimum of 1 also keeps it from being zero.
            analysisIntervalTicks = builder
                .comment("How often to dispatch parallel entity analysis. 20 ticks is about once per second.")
                .defineInRange("analysisIntervalTicks", 20, 1, 1200);

            maxEntitiesPerAnalysis = builder
                .comment("Maximum entity snapshots to process per analysis pass.")
                .defineInRange("maxEntitiesPerAnalysis", 4096, 1, 100000);

            entityBatchSize = builder
                .comment("How many entity snapshots each worker task receives.")
                .defineInRange("entityBatchSize", 256, 1, 8192);

            builder.pop();

            builder.push("entityPressureGuard");

            entityPressureGuard = builder
                .comment("Track entity counts and warn when too many entities may cause lag, watchdog timeouts, or crashes.")
                .define("entityPressureGuard", true);

            // The minimum of 20 ticks limits how often full entity walks can run from the tick
            // handler.
            entityPressureIntervalTicks = builder
                .comment("How often to inspect entity pressure. 100 ticks is about every five seconds.")
                .defineInRange("entityPressureIntervalTicks", 100, 20, 1200);

            entityWarningThreshold = builder
                .comment("Log a warning when total loaded entities reaches this value.")
                .defineInRange("entityWarningThreshold", 2500, 1, 1000000);

            // Only used when autoCleanupLooseEntities is on; the warning threshold is logged
            // regardless.
            entityEmergencyThreshold = builder
                .comment("If autoCleanupLooseEntities is enabled, cleanup starts when total loaded entities reaches this value.")
                .defineInRange("entityEmergencyThreshold", 5000, 1, 1000000);

            autoCleanupLooseEntities = builder
                .comment("Automatically remove dropped items and XP orbs during emergency entity pressure. Disabled by default to avoid deleting wanted drops.")
                .define("autoCleanupLooseEntities", false);

            maxAutoCleanupPerPass = builder
                .comment("Maximum dropped item / XP orb entities to remove during one automatic cleanup pass.")
                .defineInRange("maxAutoCleanupPerPass", 512, 1, 100000);

            manualCleanupLimit = builder
                .comment("Maximum dropped item / XP orb entities removed by /multicorecpu cleanup.")
                .defineInRange("manualCleanupLimit", 2048, 1, 100000);

            builder.pop();
        }
    }


    /**
     * Names worker threads with an increasing number, e.g. MultiCoreHelper-Worker-1, -2, so they
     * can be told apart in logs and thread dumps.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger index = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "MultiCoreHelper-Worker-" + index.incrementAndGet());
            // Daemon threads do not keep the JVM alive on shutdown, even if the pool is never shut
            // down.
            thread.setDaemon(true);
            // Math.max yields 4, one below normal priority, so workers yield to normal-priority
            // threads where the OS honours priorities.
            thread.setPriority(Math.max(Thread.MIN_PRIORITY, 4));
            return thread;
        }
    }
}
