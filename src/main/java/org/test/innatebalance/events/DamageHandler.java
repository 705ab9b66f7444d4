/*
 * Rescales hurt damage dealt by players, or by entities they own or summoned, using per-technique
 * and per-move multipliers from MoveConfigStore. onLivingHurt first resolves a player attacker. It
 * then either reuses a remembered chain multiplier for repeat hits of the same damage type on the
 * same victim, or works out the current move and builds the multiplier from config and the
 * player's live state flags. Each scaled hit is stored in two shared concurrent maps: one keyed by
 * attacker, victim and damage type for follow-up hits, and one keyed by victim so later
 * attackerless fire or lava damage gets the same scaling. Both memories expire a fixed number of
 * game ticks after their last use and are pruned whenever new entries are written.
 */
package org.test.innatebalance.events;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.MoveScanner;
import org.test.innatebalance.config.MoveConfigStore;

public final class DamageHandler {
    /**
     * A remembered last ability still counts as the current move for 120 ticks after it was cast,
     * which is six seconds at the standard 20 ticks per second.
     */
    private static final long ABILITY_GRACE_TICKS = 120L;
    /**
     * A chain entry lives 120 ticks past its last matching hit, and every reuse pushes the expiry
     * forward again.
     */
    private static final long DAMAGE_CHAIN_MEMORY_TICKS = 20L * 6L;
    private static final long DOT_MEMORY_TICKS = 20L * 6L;
    /**
     * Accepts depths 0 to 3, so at most four entities are walked from the damage source to a
     * player.
     */
    private static final int OWNER_RESOLUTION_MAX_DEPTH = 3;
    /**
     * Keyed by attacker, victim and the lowercased damage type id from sourceKey.
     */
    private static final Map<DamageChainKey, DamageChainState> DAMAGE_CHAINS = new ConcurrentHashMap<>();
    /**
     * Holds one entry per victim, so a newer scaled hit from any attacker replaces the older one.
     */
    private static final Map<UUID, DotDamageState> DOT_DAMAGE_BY_VICTIM = new ConcurrentHashMap<>();

    private DamageHandler() {
    }

    /**
     * Game time falls back to 0 when the victim or its level is missing. Only ServerPlayer
     * attackers with readable player variables are ever scaled, and when no attacker is found only
     * the fire fallback can apply.
     */
    public static void onLivingHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity victim = event.getEntity();
        long now = victim != null && victim.m_9236_() != null ? victim.m_9236_().m_46467_() : 0L;
        Player attacker = resolveAttacker(source);
        if (attacker == null && victim != null && victim.m_9236_() != null) {
            // The summon owner is looked up only among players in the victim's level, so an owner
            // who has left or is elsewhere yields null and the hit goes to the fire fallback.
            UUID summonedOwnerId = SummonTracker.resolveSummonedOwnerId(source, now);
            if (summonedOwnerId != null) {
                attacker = victim.m_9236_().m_46003_(summonedOwnerId);
            }
        }
        if (attacker == null) {
            applyDotFallbackMultiplier(event, source, victim, now);
            return;
        }

        // A Player attacker that is not a ServerPlayer passes through unscaled.
        if (attacker instanceof ServerPlayer serverAttacker) {
            // Follow-up hits from the same source reuse the multiplier of the move that started them
            DamageChainState chain = resolveDamageChain(attacker.m_20148_(), victim, source, now);
            // A chain hit skips the move lookup, so config changes or toggled state flags do not
            // affect it until the chain lapses; it also refreshes the victim's fire memory.
            if (chain != null) {
                applyMultiplier(event, chain.multiplier());
                rememberDotDamage(victim, attacker.m_20148_(), chain.multiplier(), now);
                return;
            }
            // When the bridge returns no variables, the hit is left unscaled and nothing is
            // remembered.
            CursedFateBridge.getPlayerVariables(serverAttacker).ifPresent(vars -> {
                ResolvedMoveContext resolved = resolveMoveContext(source, serverAttacker, vars);
                if (resolved == null || resolved.abilityId() <= 0 || resolved.technique().isBlank()) {
                    return;
                }

                String technique = resolved.technique();
                int abilityId = resolved.abilityId();
                // Read before any multiplier from this handler is applied, so it is the amount as
                // this handler received it.
                double observedDamage = Math.max(0.0D, event.getAmount());

                String detectedName = MoveScanner.detectMoveNameForAbility(serverAttacker, technique, abilityId);
                // changed collects whether any config write happened, so the store is saved at
                // most once per hit.
                boolean changed = MoveConfigStore.ensureMove(technique, abilityId, detectedName);
                if (MoveConfigStore.markDamage(technique, abilityId)) {
                    changed = true;
                }
                // A negative stored base damage counts as unset, so only the first hit above 0.01
                // records one; zero or tiny hits never set it.
                if (MoveConfigStore.getMoveBaseDamage(technique, abilityId) < 0.0D && observedDamage > 0.01D) {
                    MoveConfigStore.updateMoveBaseDamage(technique, abilityId, observedDamage);
                    changed = true;
                }
                if (changed) {
                    MoveConfigStore.saveIfDirty();
                }

                // Factors multiply: for example, technique 1.2, move 1.5 and chant 1.1 give 1.98,
                // so a 10-point hit becomes 19.8. Each state flag and trait adds its factor only
                // when its field is true.
                double multiplier = MoveConfigStore.getTechniqueDamageMultiplier(technique);
                multiplier *= MoveConfigStore.getMultiplier(technique, abilityId);

                boolean chant = CursedFateBridge.getBooleanField(vars, "Chant");
                boolean flow = CursedFateBridge.getBooleanField(vars, "Flow");
                // Either of the two field names turns max output on.
                boolean maxOutput = CursedFateBridge.getBooleanField(vars, "MaximumOutputEnabled")
                    || CursedFateBridge.getBooleanField(vars, "MaximumOutput");
                if (chant) {
                    multiplier *= MoveConfigStore.getChantMultiplier(technique, abilityId);
                }
                if (flow) {
                    multiplier *= MoveConfigStore.getFlowMultiplier(technique, abilityId);
                }
                if (maxOutput) {
                    multiplier *= MoveConfigStore.getMaxOutputMultiplier(technique, abilityId);
                }
                if (CursedFateBridge.getBooleanField(vars, "SixEyes")) {
                    multiplier *= MoveConfigStore.getTraitMultiplier(MoveConfigStore.TRAIT_SIX_EYES);
                }
                if (CursedFateBridge.getBooleanField(vars, "PerfectBody")) {
                    multiplier *= MoveConfigStore.getTraitMultiplier(MoveConfigStore.TRAIT_PERFECT_BODY);
                }
                if (CursedFateBridge.getBooleanField(vars, "BlessedByTheSparks")) {
                    multiplier *= MoveConfigStore.getTraitMultiplier(MoveConfigStore.TRAIT_BLESSED_BY_THE_SPARKS);
                }
                if (CursedFateBridge.getBooleanField(vars, "FleshArms")) {
                    multiplier *= MoveConfigStore.getTraitMultiplier(MoveConfigStore.TRAIT_FLESH_ARMS);
                }

                applyMultiplier(event, multiplier);
                // Only hits whose damage type or entities carry one of the mod markers start a
                // chain, while every scaled hit still updates the fire memory below.
                if (isTrackableAbilitySource(source) && victim != null) {
                    rememberDamageChain(serverAttacker.m_20148_(), victim, source, technique, abilityId, multiplier, now);
                }
                rememberDotDamage(victim, serverAttacker.m_20148_(), multiplier, now);
            });
        }
    }

    /**
     * Picks the move in priority order: a move tagged on the summon or projectile that dealt the
     * damage, then the attacker's live technique and ability fields, then the last tracked ability
     * if it was cast within ABILITY_GRACE_TICKS. For example, an ability recorded at tick 5000
     * still applies at tick 5120 but not at 5121. Returns null when none of these fits.
     */
    private static ResolvedMoveContext resolveMoveContext(DamageSource source, ServerPlayer attacker, Object vars) {
        AbilityTracker.AbilityState summonState = SummonTracker.resolveSummonedMove(source, attacker);
        if (summonState != null && summonState.abilityId() > 0 && !summonState.technique().isBlank()) {
            return new ResolvedMoveContext(summonState.technique(), summonState.abilityId());
        }

        String liveTechnique = CursedFateBridge.getStringField(vars, "Technique");
        // The cast truncates fractional values, so 2.9 becomes ability 2.
        int liveAbilityId = (int) CursedFateBridge.getDoubleField(vars, "AbilityToCast");
        if (liveAbilityId > 0 && !liveTechnique.isBlank()) {
            return new ResolvedMoveContext(liveTechnique, liveAbilityId);
        }

        AbilityTracker.AbilityState last = AbilityTracker.getLastAbility(attacker.m_20148_());
        if (last != null && (last.gameTime() + ABILITY_GRACE_TICKS) >= attacker.m_9236_().m_46467_()) {
            return new ResolvedMoveContext(last.technique(), last.abilityId());
        }

        return null;
    }

    /**
     * Tries the causing entity first, then the direct entity, so an owner reached through the
     * cause wins over the direct projectile.
     */
    private static Player resolveAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }
        Player causing = resolvePlayerFromEntity(source.m_7639_(), 0);
        if (causing != null) {
            return causing;
        }
        return resolvePlayerFromEntity(source.m_7640_(), 0);
    }

    /**
     * Walks owner links up to OWNER_RESOLUTION_MAX_DEPTH. A player returns itself, a projectile or
     * ownable entity recurses into its owner, and reflection covers other entities. An ownable
     * entity with a stored owner id returns that level's lookup directly, even when it is null, so
     * the reflective checks are never reached for it.
     */
    private static Player resolvePlayerFromEntity(Entity entity, int depth) {
        if (entity == null || depth > OWNER_RESOLUTION_MAX_DEPTH) {
            return null;
        }

        if (entity instanceof Player player) {
            return player;
        }

        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            Player ownerPlayer = resolvePlayerFromEntity(owner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }
        }

        if (entity instanceof OwnableEntity ownableEntity) {
            Entity owner = ownableEntity.m_269323_();
            Player ownerPlayer = resolvePlayerFromEntity(owner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }

            UUID ownerId = ownableEntity.m_21805_();
            if (ownerId != null && entity.m_9236_() != null) {
                return entity.m_9236_().m_46003_(ownerId);
            }
        }

        // Modded entities may expose an owner without implementing the vanilla interfaces
        Entity reflectedOwner = resolveOwnerEntity(entity);
        if (reflectedOwner != null) {
            Player ownerPlayer = resolvePlayerFromEntity(reflectedOwner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }
        }

        // Only a player present in the entity's own level can be found by this id.
        UUID ownerId = resolveOwnerUuid(entity);
        if (ownerId != null && entity.m_9236_() != null) {
            return entity.m_9236_().m_46003_(ownerId);
        }

        return null;
    }

    /**
     * getMethod sees only public methods, and a missing method, a failed call or a non-Entity
     * result all yield null.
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

    /**
     * Uses the same reflective pattern for an owner id, and any non-UUID return counts as no
     * owner.
     */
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
     * Non-finite multipliers leave the amount untouched and exactly 1.0 skips the write, while a
     * zero multiplier sets the damage to 0. The product is cast back to float.
     */
    private static void applyMultiplier(LivingHurtEvent event, double multiplier) {
        if (event == null || !Double.isFinite(multiplier) || multiplier == 1.0D) {
            return;
        }
        event.setAmount((float) (event.getAmount() * multiplier));
    }

    /**
     * Looks up the chain for this attacker, victim and damage type. An expired entry is dropped
     * and null is returned; otherwise a copy with expiry set to now plus DAMAGE_CHAIN_MEMORY_TICKS
     * is stored. For example, an entry expiring at 1120 still matches a hit at 1120 and extends to
     * 1240, but not a hit at 1121. The returned state carries the old expiry, and callers read
     * only its multiplier.
     */
    private static DamageChainState resolveDamageChain(UUID attackerId, Entity victim, DamageSource source, long now) {
        if (attackerId == null || victim == null || source == null) {
            return null;
        }
        String sourceKey = sourceKey(source);
        DamageChainKey key = new DamageChainKey(attackerId, victim.m_20148_(), sourceKey);
        DamageChainState state = DAMAGE_CHAINS.get(key);
        if (state == null) {
            return null;
        }
        if (state.expiresAtTick() < now) {
            DAMAGE_CHAINS.remove(key);
            return null;
        }
        DAMAGE_CHAINS.put(key, new DamageChainState(state.technique(), state.abilityId(), state.multiplier(), now + DAMAGE_CHAIN_MEMORY_TICKS));
        return state;
    }

    private static void rememberDamageChain(UUID attackerId, Entity victim, DamageSource source, String technique, int abilityId, double multiplier, long now) {
        if (attackerId == null || victim == null || source == null || technique == null || technique.isBlank() || abilityId <= 0) {
            return;
        }
        if (!Double.isFinite(multiplier)) {
            return;
        }
        DamageChainKey key = new DamageChainKey(attackerId, victim.m_20148_(), sourceKey(source));
        // Writing a chain also sweeps out every expired chain, so stale entries do not pile up.
        DAMAGE_CHAINS.values().removeIf(state -> state.expiresAtTick() < now);
        DAMAGE_CHAINS.put(key, new DamageChainState(technique, abilityId, multiplier, now + DAMAGE_CHAIN_MEMORY_TICKS));
    }

    private static void rememberDotDamage(Entity victim, UUID attackerId, double multiplier, long now) {
        if (victim == null || attackerId == null || !Double.isFinite(multiplier)) {
            return;
        }
        // Runs the same sweep for the fire memory before the victim's new entry is stored.
        DOT_DAMAGE_BY_VICTIM.values().removeIf(state -> state.expiresAtTick() < now);
        DOT_DAMAGE_BY_VICTIM.put(victim.m_20148_(), new DotDamageState(attackerId, multiplier, now + DOT_MEMORY_TICKS));
    }

    // Fire damage has no attacker, so it reuses the multiplier of the victim's last scaled hit
    private static void applyDotFallbackMultiplier(LivingHurtEvent event, DamageSource source, Entity victim, long now) {
        if (event == null || source == null || victim == null) {
            return;
        }
        if (!isLikelyDotSource(source)) {
            return;
        }
        // A hit inside the window reuses the multiplier and renews the expiry, so burning stays
        // scaled as long as fire ticks keep arriving within six seconds of each other.
        DotDamageState state = DOT_DAMAGE_BY_VICTIM.get(victim.m_20148_());
        if (state == null) {
            return;
        }
        if (state.expiresAtTick() < now) {
            DOT_DAMAGE_BY_VICTIM.remove(victim.m_20148_());
            return;
        }
        applyMultiplier(event, state.multiplier());
        DOT_DAMAGE_BY_VICTIM.put(victim.m_20148_(), new DotDamageState(state.attackerId(), state.multiplier(), now + DOT_MEMORY_TICKS));
    }

    /**
     * Matches by substring on the lowercased damage type id, so any id containing onfire, infire
     * or lava counts.
     */
    private static boolean isLikelyDotSource(DamageSource source) {
        String key = sourceKey(source);
        return key.contains("onfire") || key.contains("infire") || key.contains("lava");
    }

    /**
     * A damage type id containing one of these markers qualifies; otherwise the causing or direct
     * entity's type must contain a mod namespace.
     */
    private static boolean isTrackableAbilitySource(DamageSource source) {
        String key = sourceKey(source);
        if (key.contains("cursedfate") || key.contains("craftkaisen") || key.contains("innate")) {
            return true;
        }
        return hasCursedFateNamespace(source.m_7639_()) || hasCursedFateNamespace(source.m_7640_());
    }

    private static boolean hasCursedFateNamespace(Entity entity) {
        if (entity == null) {
            return false;
        }
        // Matches by substring on the entity type's string form, unlike the exact namespace check
        // in SummonTracker.
        String id = entity.m_6095_().toString().toLowerCase(Locale.ROOT);
        return id.contains("cursedfate") || id.contains("craftkaisen");
    }

    /**
     * Missing or blank ids collapse to "unknown", so all such sources share one chain key per
     * attacker and victim.
     */
    private static String sourceKey(DamageSource source) {
        if (source == null) {
            return "unknown";
        }
        String raw = source.m_19385_();
        return raw == null || raw.isBlank() ? "unknown" : raw.toLowerCase(Locale.ROOT);
    }

    private record ResolvedMoveContext(String technique, int abilityId) {
    }

    /**
     * Record equality lets a freshly built key find the stored entry.
     */
    private record DamageChainKey(UUID attackerId, UUID victimId, String sourceKey) {
    }

    private record DamageChainState(String technique, int abilityId, double multiplier, long expiresAtTick) {
    }

    private record DotDamageState(UUID attackerId, double multiplier, long expiresAtTick) {
    }
}
