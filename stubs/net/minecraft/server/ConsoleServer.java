// Console example: plays the dedicated server's part for the mod. It makes the server, loads the
// mod, its config and registrations, posts setup and command registration, then reads console
// lines: summon <entity id> <x> <y> <z> [level id], tick [n], stop, or a command. Its one optional
// argument is the console's permission level (4 by default).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import com.example.forcedmulticore.MultiCoreHelperForge;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ConsoleServer {
    private static final String OVERWORLD = "minecraft:overworld";

    public static void main(final String[] args) throws Exception {
        // Without a configuration file, log4j prints the mod's info and warn lines at this level.
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        final int permissionLevel = args.length > 0 ? Integer.parseInt(args[0]) : 4;

        final MinecraftServer server = new MinecraftServer(OVERWORLD, "minecraft:the_nether", "minecraft:the_end");
        ServerLifecycleHooks.setCurrentServer(server);
        // The game makes its own fork-join executors before mods load, which creates the common pool.
        ForkJoinPool.commonPool();

        ModLoadingContext.get().setActiveModId(MultiCoreHelperForge.class.getAnnotation(Mod.class).value());
        new MultiCoreHelperForge();
        for (final ModConfig config : ModLoadingContext.get().getConfigs()) {
            config.load(Path.of("run", "config"));
        }

        final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterEvent());
        for (final Map.Entry<ResourceLocation, CreativeModeTab> entry : Registries.f_279569_.getEntries()) {
            final CreativeModeTab tab = entry.getValue();
            final List<ResourceLocation> items = new ArrayList<>();
            for (final Item item : tab.getDisplayItems()) {
                items.add(ForgeRegistries.ITEMS.getKey(item));
            }
            System.out.println("Creative tab " + entry.getKey() + ": title=" + tab.getDisplayName().getString()
                + ", icon=" + ForgeRegistries.ITEMS.getKey(tab.getIconItem().getItem()) + ", items=" + items);
        }
        modBus.post(new FMLCommonSetupEvent());

        final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        final CommandSourceStack source = new CommandSourceStack(server, permissionLevel);

        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            final String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("summon")) {
                    summon(server, words);
                } else if (words[0].equals("tick")) {
                    tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                } else if (!words[0].isEmpty()) {
                    dispatcher.execute(line, source);
                }
            } catch (final Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }

    private static void summon(final MinecraftServer server, final String[] words) {
        final String levelId = words.length > 5 ? words[5] : OVERWORLD;
        final ServerLevel level = server.getLevel(levelId);
        if (words.length < 5 || level == null) {
            throw new IllegalArgumentException("summon <entity id> <x> <y> <z> [level id]");
        }

        final ResourceLocation id = new ResourceLocation(words[1]);
        EntityType type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) {
            // An unknown id gets a new type registered on the spot, whereas Minecraft's summon
            // rejects an entity id that is not registered.
            type = new EntityType();
            ForgeRegistries.ENTITY_TYPES.register(id, type);
        }

        final double x = Double.parseDouble(words[2]);
        final double y = Double.parseDouble(words[3]);
        final double z = Double.parseDouble(words[4]);
        // Only items and experience orbs get their own class here. Every other id, zombies
        // included, becomes a plain Entity, unlike Minecraft, where each type builds its own
        // entity class.
        final Entity entity = switch (id.toString()) {
            case "minecraft:item" -> new ItemEntity(type, level, x, y, z);
            case "minecraft:experience_orb" -> new ExperienceOrb(type, level, x, y, z);
            default -> new Entity(type, level, x, y, z);
        };
        level.addFreshEntity(entity);
        System.out.println("Summoned " + id + " " + entity.m_20148_() + " in " + levelId);
    }

    /** Runs ticks at the dedicated server's pace, 20 a second. */
    private static void tick(final int ticks) throws InterruptedException {
        for (int tick = 0; tick < ticks; tick++) {
            // START and END are posted back to back with no world tick between them, so entities
            // never move or act, unlike a real server tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            Thread.sleep(50L);
        }
    }
}
