// Stand-in for Minecraft's Entity: type, UUID, position and level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class Entity {
    private final EntityType type;
    private final ServerLevel level;
    private final UUID uuid = UUID.randomUUID();
    /**
     * Coordinates are fixed at creation here. Minecraft entities move, so their position can
     * change.
     */
    private final double x;
    private final double y;
    private final double z;

    public Entity(final EntityType type, final ServerLevel level, final double x, final double y, final double z) {
        this.type = type;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getType */
    public EntityType m_6095_() {
        return type;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** discard */
    public void m_146870_() {
        level.removeEntity(this);
    }
}
