// Stand-in for Minecraft's BuiltInRegistries: the entity type registry.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = EntityType::id;

    private BuiltInRegistries() {
    }
}
