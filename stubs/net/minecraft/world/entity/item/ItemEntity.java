// Stand-in for Minecraft's ItemEntity, a dropped item.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ItemEntity extends Entity {
    /**
     * Carries no item stack, unlike Minecraft's ItemEntity.
     */
    public ItemEntity(final EntityType type, final ServerLevel level, final double x, final double y, final double z) {
        super(type, level, x, y, z);
    }
}
