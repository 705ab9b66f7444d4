// Stand-in for Minecraft's EntityType: an entity kind with its registry id.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = new EntityType<>(new ResourceLocation("minecraft", "player"));

    private final ResourceLocation id;

    public EntityType(ResourceLocation id) {
        this.id = id;
    }

    /**
     * Not in Minecraft, where the id comes from the entity type registry.
     */
    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return "entity." + id.m_135827_() + "." + id.m_135815_();
    }
}
