// Stand-in for Minecraft's MinecraftServer: its levels, by id.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer(final String... levelIds) {
        for (final String levelId : levelIds) {
            levels.put(levelId, new ServerLevel());
        }
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /**
     * Minecraft's getLevel takes a ResourceKey<Level>, not this string id.
     */
    public ServerLevel getLevel(final String levelId) {
        return levels.get(levelId);
    }
}
