// Stand-in for Minecraft's EntityType; its id is its key in ForgeRegistries.ENTITY_TYPES.
package net.minecraft.world.entity;

public class EntityType {
}
