// Stand-in for Minecraft's ExperienceOrb.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class ExperienceOrb extends Entity {
    /**
     * Holds no experience value, unlike Minecraft's orb.
     */
    public ExperienceOrb(final EntityType type, final ServerLevel level, final double x, final double y, final double z) {
        super(type, level, x, y, z);
    }
}
