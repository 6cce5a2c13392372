// Stand-in for Minecraft's ServerLevel: the entities in one level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public class ServerLevel {
    private final List<Entity> entities = new ArrayList<>();

    public void addFreshEntity(final Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(final Entity entity) {
        entities.remove(entity);
    }

    /** getAllEntities: a copy, so an entity can be discarded during the walk. */
    public Iterable<Entity> m_8583_() {
        return new ArrayList<>(entities);
    }
}
