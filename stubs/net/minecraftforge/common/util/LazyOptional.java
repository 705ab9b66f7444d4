// Stand-in for Forge's LazyOptional: a capability instance, or none.
package net.minecraftforge.common.util;

import java.util.Optional;

public class LazyOptional<T> {
    private final T instance;

    private LazyOptional(T instance) {
        this.instance = instance;
    }

    public static <T> LazyOptional<T> of(T instance) {
        return new LazyOptional<>(instance);
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(instance);
    }
}
