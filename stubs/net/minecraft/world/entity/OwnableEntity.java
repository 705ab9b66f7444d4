// Stand-in for Minecraft's OwnableEntity: an entity with an owner, such as a tamed animal or a summon.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();

    LivingEntity m_269323_();
}
