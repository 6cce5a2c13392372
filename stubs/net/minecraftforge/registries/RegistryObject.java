// Stand-in for Forge's RegistryObject: the value, once registered.
package net.minecraftforge.registries;

import java.util.function.Supplier;

public class RegistryObject<T> {
    private final Supplier<? extends T> supplier;
    private T value;

    RegistryObject(final Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    T create() {
        value = supplier.get();
        return value;
    }

    /**
     * Gives null before registration, where Forge throws.
     */
    public T get() {
        return value;
    }
}
