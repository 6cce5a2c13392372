// Stand-in for Forge's ModConfig: the file <modid>-<type>.toml in the game's config folder.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(final Type type, final ForgeConfigSpec spec, final String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /** Reads the file, created if missing, and hands it to the spec, which corrects and saves it. */
    public void load(final Path configFolder) throws IOException {
        Files.createDirectories(configFolder);
        final CommentedFileConfig config = CommentedFileConfig.builder(configFolder.resolve(fileName)).preserveInsertionOrder().build();
        config.load();
        spec.setConfig(config);
    }

    public enum Type {
        COMMON
    }
}
