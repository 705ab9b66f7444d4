/*
 * Tags non-player entities with the player and move that produced them as they join a server
 * level, so later damage from summons, projectiles and other spawned entities can be traced back
 * to a move. onEntityJoin resolves an owner through ownership links and reads that player's
 * current or last ability. Ownerless entities of the two mod namespaces are credited to a single
 * nearby recent caster instead. Tags live in one shared map keyed by entity id and are removed
 * when the entity leaves the level, or lazily once older than SUMMON_MEMORY_TICKS. DamageHandler
 * queries it through resolveSummonedMove for a known attacker and resolveSummonedOwnerId when no
 * attacker is found.
 */
package org.test.innatebalance.events;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

import org.test.innatebalance.compat.CursedFateBridge;

public final class SummonTracker {
    /**
     * 72000 ticks is one hour at 20 ticks per second, and lookups never refresh a tag.
     */
    private static final long SUMMON_MEMORY_TICKS = 72000L;
    /**
     * A caster counts for proximity tagging only if their last ability is at most 40 ticks older
     * than the entity's spawn.
     */
    private static final long PROXIMITY_TAG_WINDOW_TICKS = 40L;
    /**
     * 48 blocks squared, 2304, compared against squared distance so no square root is needed.
     */
    private static final double PROXIMITY_TAG_RADIUS_SQ = 48.0D * 48.0D;
    /**
     * Accepts depths 0 to 4, one more link than DamageHandler walks.
     */
    private static final int OWNER_RESOLUTION_MAX_DEPTH = 4;
    private static final Map<UUID, SummonedMoveState> SUMMONED_MOVES = new ConcurrentHashMap<>();

    private SummonTracker() {
    }

    /**
     * Runs only on the server and ignores players. The owner path comes first, and the proximity
     * guess is tried only when it yields nothing.
     */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity == null || entity instanceof Player || entity.m_9236_() == null) {
            return;
        }

        long now = event.getLevel().m_46467_();
        SummonedMoveState resolved = null;

        Player owner = resolvePlayerFromEntity(entity, 0);
        if (owner instanceof ServerPlayer serverOwner) {
            // Only a ServerPlayer owner has its abilities read here.
            AbilityTracker.AbilityState abilityState = resolveAbilityFromOwner(serverOwner);
            if (abilityState != null && abilityState.abilityId() > 0 && !abilityState.technique().isBlank()) {
                resolved = new SummonedMoveState(serverOwner.m_20148_(), abilityState.technique(), abilityState.abilityId(), now);
            }
        }

        // Ownerless mod entities are attributed to a single nearby player who just cast a move
        if (resolved == null && isTrackableCursedFateEntity(entity)) {
            resolved = resolveByNearbyCaster(entity, now);
        }

        if (resolved != null) {
            // An entity joining again with the same id has its tag overwritten.
            SUMMONED_MOVES.put(entity.m_20148_(), resolved);
        }
    }

    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity == null) {
            return;
        }
        // Removing the tag on leave keeps entries from outliving their entity in the map.
        SUMMONED_MOVES.remove(entity.m_20148_());
    }

    /**
     * Returns the move tagged on the cause chain, then on the direct chain, accepting only tags
     * whose owner is this player. The returned gameTime is the tick the tag was made.
     */
    public static AbilityTracker.AbilityState resolveSummonedMove(DamageSource source, ServerPlayer owner) {
        if (source == null || owner == null || owner.m_9236_() == null) {
            return null;
        }
        long now = owner.m_9236_().m_46467_();
        UUID ownerId = owner.m_20148_();

        AbilityTracker.AbilityState stateFromCause = resolveFromEntity(source.m_7639_(), ownerId, now, 0);
        if (stateFromCause != null) {
            return stateFromCause;
        }

        return resolveFromEntity(source.m_7640_(), ownerId, now, 0);
    }

    /**
     * Owner-agnostic lookup for damage with no resolvable player. The first live tag on the cause
     * chain, then on the direct chain, names the owner.
     */
    public static UUID resolveSummonedOwnerId(DamageSource source, long now) {
        if (source == null) {
            return null;
        }
        SummonedMoveState fromCause = resolveAnyStateFromEntity(source.m_7639_(), now, 0);
        if (fromCause != null) {
            return fromCause.ownerId();
        }
        SummonedMoveState fromDirect = resolveAnyStateFromEntity(source.m_7640_(), now, 0);
        return fromDirect == null ? null : fromDirect.ownerId();
    }

    /**
     * Checks the entity's own tag, then recurses through projectile, ownable and reflective
     * owners. A tag for a different owner is ignored but kept unless it has expired, and an
     * expired tag is removed whoever owns it. For example, a tag made at tick 1000 matches up to
     * tick 73000.
     */
    private static AbilityTracker.AbilityState resolveFromEntity(Entity entity, UUID ownerId, long now, int depth) {
        if (entity == null || depth > OWNER_RESOLUTION_MAX_DEPTH) {
            return null;
        }

        SummonedMoveState state = SUMMONED_MOVES.get(entity.m_20148_());
        if (state != null) {
            if (state.ownerId().equals(ownerId) && (state.taggedAtTick() + SUMMON_MEMORY_TICKS) >= now) {
                return new AbilityTracker.AbilityState(state.abilityId(), state.technique(), state.taggedAtTick());
            }
            if ((state.taggedAtTick() + SUMMON_MEMORY_TICKS) < now) {
                SUMMONED_MOVES.remove(entity.m_20148_());
            }
        }

        if (entity instanceof Projectile projectile) {
            AbilityTracker.AbilityState fromProjectileOwner = resolveFromEntity(projectile.m_19749_(), ownerId, now, depth + 1);
            if (fromProjectileOwner != null) {
                return fromProjectileOwner;
            }
        }

        if (entity instanceof OwnableEntity ownableEntity) {
            AbilityTracker.AbilityState fromOwnableOwner = resolveFromEntity(ownableEntity.m_269323_(), ownerId, now, depth + 1);
            if (fromOwnableOwner != null) {
                return fromOwnableOwner;
            }
            // An ownable entity whose stored owner id is this player falls back to the player's
            // last ability, with no age limit.
            UUID ownableOwnerId = ownableEntity.m_21805_();
            if (ownableOwnerId != null && ownableOwnerId.equals(ownerId)) {
                AbilityTracker.AbilityState lastAbility = AbilityTracker.getLastAbility(ownerId);
                if (lastAbility != null) {
                    return lastAbility;
                }
            }
        }

        Entity reflectedOwner = resolveOwnerEntity(entity);
        if (reflectedOwner != null) {
            AbilityTracker.AbilityState fromReflectedOwner = resolveFromEntity(reflectedOwner, ownerId, now, depth + 1);
            if (fromReflectedOwner != null) {
                return fromReflectedOwner;
            }
        }

        return null;
    }

    /**
     * Works like resolveFromEntity but accepts a tag of any owner and has no owner-id fallback;
     * expired tags met along the way are removed.
     */
    private static SummonedMoveState resolveAnyStateFromEntity(Entity entity, long now, int depth) {
        if (entity == null || depth > OWNER_RESOLUTION_MAX_DEPTH) {
            return null;
        }

        SummonedMoveState state = SUMMONED_MOVES.get(entity.m_20148_());
        if (state != null) {
            if ((state.taggedAtTick() + SUMMON_MEMORY_TICKS) >= now) {
                return state;
            }
            SUMMONED_MOVES.remove(entity.m_20148_());
        }

        if (entity instanceof Projectile projectile) {
            SummonedMoveState fromProjectileOwner = resolveAnyStateFromEntity(projectile.m_19749_(), now, depth + 1);
            if (fromProjectileOwner != null) {
                return fromProjectileOwner;
            }
        }

        if (entity instanceof OwnableEntity ownableEntity) {
            SummonedMoveState fromOwnableOwner = resolveAnyStateFromEntity(ownableEntity.m_269323_(), now, depth + 1);
            if (fromOwnableOwner != null) {
                return fromOwnableOwner;
            }
        }

        Entity reflectedOwner = resolveOwnerEntity(entity);
        if (reflectedOwner != null) {
            SummonedMoveState fromReflectedOwner = resolveAnyStateFromEntity(reflectedOwner, now, depth + 1);
            if (fromReflectedOwner != null) {
                return fromReflectedOwner;
            }
        }

        return null;
    }

    /**
     * Live Technique and AbilityToCast fields win and are stamped with the current game time.
     * Otherwise the last tracked ability is returned, however old it is.
     */
    private static AbilityTracker.AbilityState resolveAbilityFromOwner(ServerPlayer owner) {
        Optional<Object> varsOptional = CursedFateBridge.getPlayerVariables(owner);
        if (varsOptional.isPresent()) {
            Object vars = varsOptional.get();
            String technique = CursedFateBridge.getStringField(vars, "Technique");
            int abilityId = (int) CursedFateBridge.getDoubleField(vars, "AbilityToCast");
            if (abilityId > 0 && !technique.isBlank()) {
                return new AbilityTracker.AbilityState(abilityId, technique, owner.m_9236_().m_46467_());
            }
        }
        return AbilityTracker.getLastAbility(owner.m_20148_());
    }

    /**
     * Among players in this level, keeps those whose last ability is valid, at most
     * PROXIMITY_TAG_WINDOW_TICKS old and within 48 blocks, and picks the closest. An exact tie
     * with the current closest marks the result ambiguous and gives null, but a strictly closer
     * player found later clears that. For example, if A and B are both at squared distance 100 the
     * result is ambiguous, but C at 64 then wins alone.
     */
    private static SummonedMoveState resolveByNearbyCaster(Entity entity, long now) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }

        ServerPlayer bestPlayer = null;
        AbilityTracker.AbilityState bestAbility = null;
        double bestDistanceSq = Double.MAX_VALUE;
        boolean ambiguous = false;

        for (ServerPlayer player : serverLevel.m_6907_()) {
            AbilityTracker.AbilityState ability = AbilityTracker.getLastAbility(player.m_20148_());
            if (ability == null || ability.abilityId() <= 0 || ability.technique().isBlank()) {
                continue;
            }
            if ((ability.gameTime() + PROXIMITY_TAG_WINDOW_TICKS) < now) {
                continue;
            }
            double distanceSq = player.m_20280_(entity);
            if (distanceSq > PROXIMITY_TAG_RADIUS_SQ) {
                continue;
            }
            if (bestPlayer == null || distanceSq < bestDistanceSq) {
                bestPlayer = player;
                bestAbility = ability;
                bestDistanceSq = distanceSq;
                ambiguous = false;
            } else if (distanceSq == bestDistanceSq) {
                ambiguous = true;
            }
        }

        if (bestPlayer == null || bestAbility == null || ambiguous) {
            return null;
        }
        return new SummonedMoveState(bestPlayer.m_20148_(), bestAbility.technique(), bestAbility.abilityId(), now);
    }

    private static boolean isTrackableCursedFateEntity(Entity entity) {
        // Requires an exact namespace match on the registry key, and a missing key yields false.
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (key == null) {
            return false;
        }
        String namespace = key.m_135827_();
        return "cursedfate".equals(namespace) || "craftkaisen".equals(namespace);
    }

    /**
     * Walks the same owner chain as DamageHandler does, but with the deeper limit used here.
     */
    private static Player resolvePlayerFromEntity(Entity entity, int depth) {
        if (entity == null || depth > OWNER_RESOLUTION_MAX_DEPTH) {
            return null;
        }

        if (entity instanceof Player player) {
            return player;
        }

        if (entity instanceof Projectile projectile) {
            Player ownerPlayer = resolvePlayerFromEntity(projectile.m_19749_(), depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }
        }

        if (entity instanceof OwnableEntity ownableEntity) {
            Player ownerPlayer = resolvePlayerFromEntity(ownableEntity.m_269323_(), depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }

            UUID ownerId = ownableEntity.m_21805_();
            if (ownerId != null && entity.m_9236_() != null) {
                return entity.m_9236_().m_46003_(ownerId);
            }
        }

        Entity reflectedOwner = resolveOwnerEntity(entity);
        if (reflectedOwner != null) {
            Player ownerPlayer = resolvePlayerFromEntity(reflectedOwner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }
        }

        UUID ownerId = resolveOwnerUuid(entity);
        if (ownerId != null && entity.m_9236_() != null) {
            return entity.m_9236_().m_46003_(ownerId);
        }

        return null;
    }

    /**
     * Reflective owner lookup where failures and non-Entity results give null.
     */
    private static Entity resolveOwnerEntity(Entity entity) {
        try {
            Method method = entity.getClass().getMethod("getOwner");
            Object owner = method.invoke(entity);
            return owner instanceof Entity ownerEntity ? ownerEntity : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static UUID resolveOwnerUuid(Entity entity) {
        try {
            Method method = entity.getClass().getMethod("getOwnerUUID");
            Object ownerId = method.invoke(entity);
            return ownerId instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * taggedAtTick is the spawn-time tick, used for expiry and reported as the ability's game
     * time.
     */
    private record SummonedMoveState(UUID ownerId, String technique, int abilityId, long taggedAtTick) {
    }
}
