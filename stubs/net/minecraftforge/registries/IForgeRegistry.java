// Stand-in for Forge's IForgeRegistry: ids and their values, in registration order.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();

    public void register(final ResourceLocation id, final V value) {
        entries.put(id, value);
    }

    public V getValue(final ResourceLocation id) {
        return entries.get(id);
    }

    /** The id of a value, or null when it is not registered. */
    public ResourceLocation getKey(final V value) {
        for (final Map.Entry<ResourceLocation, V> entry : entries.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return null;
    }

    public Set<Map.Entry<ResourceLocation, V>> getEntries() {
        return entries.entrySet();
    }
}
