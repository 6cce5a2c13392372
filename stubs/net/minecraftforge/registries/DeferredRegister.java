// Stand-in for Forge's DeferredRegister: registers its entries when RegisterEvent is posted.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modId;
    private final Map<ResourceLocation, RegistryObject<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(final IForgeRegistry<T> registry, final String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(final IForgeRegistry<B> registry, final String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public <I extends T> RegistryObject<I> register(final String name, final Supplier<? extends I> supplier) {
        final RegistryObject<I> object = new RegistryObject<>(supplier);
        // A duplicate name replaces the earlier entry, whereas Forge throws
        // IllegalArgumentException.
        entries.put(new ResourceLocation(modId, name), object);
        return object;
    }

    public void register(final IEventBus bus) {
        bus.addListener((RegisterEvent event) -> entries.forEach((id, object) -> registry.register(id, object.create())));
    }
}
