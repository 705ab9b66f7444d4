/*
 * Follows each server player's ability casts tick by tick and rescales the cursed energy a cast
 * consumed by the configured multipliers. On each END-phase player tick it reads the player's
 * variables through CursedFateBridge and applies any due pending adjustment. When a new ability
 * and technique pair appears, it records the pair as the last ability, registers the move in
 * MoveConfigStore, adds it to a bounded history and queues an adjustment three ticks ahead,
 * starting from the energy seen on the previous tick. All state sits in static per-UUID concurrent
 * maps that logout clears, and each history deque is also locked on itself.
 */
package org.test.innatebalance.events;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.MoveScanner;
import org.test.innatebalance.config.MoveConfigStore;

public final class AbilityTracker {
    private static final String CE_FIELD = "CursedEnegry";
    private static final String CE_MAX_FIELD = "CursedEnegryMax";
    private static final long CE_CAPTURE_TICKS = 3L;
    private static final long LAST_ABILITY_MEMORY_TICKS = 200L;
    private static final int MAX_RECENT_MOVES = 30;
    /**
     * Last distinct cast per player with the tick it started; it is dropped 200 ticks later.
     */
    private static final Map<UUID, AbilityState> LAST_ABILITY = new ConcurrentHashMap<>();
    /**
     * Pair seen on the previous tick, used only to detect a change of cast; it is removed whenever
     * no ability is active, so recasting the same ability counts as a new cast.
     */
    private static final Map<UUID, ActiveAbilityState> ACTIVE_ABILITY = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingCursedEnergyAdjustment> PENDING_CE = new ConcurrentHashMap<>();
    /**
     * Energy at the end of the previous tick, used as the starting energy for a cast that begins
     * on this tick.
     */
    private static final Map<UUID, Double> LAST_SEEN_CE = new ConcurrentHashMap<>();
    private static final Map<UUID, Deque<RecentMoveUsage>> RECENT_MOVES = new ConcurrentHashMap<>();

    private AbilityTracker() {
    }

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.player.m_9236_().f_46443_ || event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        CursedFateBridge.getPlayerVariables(player).ifPresent((vars) -> {
                    UUID playerId = player.m_20148_();
                    long gameTime = player.m_9236_().m_46467_();
                    // The first time a player is seen, this falls back to this tick's reading.
                    double previousEnergy = LAST_SEEN_CE.getOrDefault(playerId,
                            CursedFateBridge.getDoubleField(vars, CE_FIELD));

                    // Runs before a new cast is queued, so an adjustment queued on this tick waits
                    // for its own delay; a newer cast queued before an older one is due replaces
                    // the older one.
                    applyPendingCursedEnergyAdjustment(player, vars, gameTime);

                    // A positive AbilityToCast marks the ability currently being cast; zero or less means none.
                    double ability = CursedFateBridge.getDoubleField(vars, "AbilityToCast");
                    if (ability <= 0.0D) {
                        ACTIVE_ABILITY.remove(playerId);
                    } else {
                        // The cast is truncated, so 4.7 becomes ability 4.
                        int abilityId = (int) ability;
                        String technique = CursedFateBridge.getStringField(vars, "Technique");
                        ActiveAbilityState current = new ActiveAbilityState(abilityId, technique);
                        ActiveAbilityState previousActive = ACTIVE_ABILITY.put(playerId, current);
                        boolean changedAbility = previousActive == null || !previousActive.equals(current);

                        // Record equality compares id and technique, so holding one ability across
                        // ticks does not re-trigger; with a blank technique the cast is tracked as
                        // active but otherwise ignored.
                        if (changedAbility && !technique.isBlank()) {
                            // Keep the most recent ability until it times out.
                            LAST_ABILITY.put(playerId, new AbilityState(abilityId, technique, gameTime));
                            String detectedName = MoveScanner.detectMoveNameForAbility(player, technique, abilityId);
                            boolean changed = MoveConfigStore.ensureMove(technique, abilityId, detectedName);
                            if (changed) {
                                MoveConfigStore.saveIfDirty();
                            }
                            String historyMoveName = detectedName == null || detectedName.isBlank()
                                    ? "Ability " + abilityId
                                    : detectedName;
                            recordRecentMove(playerId, technique, abilityId, historyMoveName, gameTime);
                            queueCursedEnergyAdjustment(playerId, technique, abilityId, previousEnergy, gameTime);
                        }
                    }

                    AbilityState lastAbility = LAST_ABILITY.get(playerId);
                    // Recorded at tick 1000, the entry survives through tick 1200 and is removed
                    // at tick 1201.
                    if (lastAbility != null && lastAbility.gameTime() + LAST_ABILITY_MEMORY_TICKS < gameTime) {
                        LAST_ABILITY.remove(playerId);
                    }
                    // Read after any adjustment applied earlier in this tick.
                    LAST_SEEN_CE.put(playerId, CursedFateBridge.getDoubleField(vars, CE_FIELD));
                });
    }

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        ACTIVE_ABILITY.remove(playerId);
        LAST_ABILITY.remove(playerId);
        PENDING_CE.remove(playerId);
        LAST_SEEN_CE.remove(playerId);
        RECENT_MOVES.remove(playerId);
        MoveConfigStore.saveIfDirty(true);
    }

    public static AbilityState getLastAbility(UUID playerId) {
        return LAST_ABILITY.get(playerId);
    }

    /**
     * Walks the deque from its tail, so results come newest first, at most limit entries.
     */
    public static List<RecentMoveUsage> getRecentMoves(UUID playerId, int limit) {
        if (playerId == null || limit <= 0) {
            return List.of();
        }
        Deque<RecentMoveUsage> history = RECENT_MOVES.get(playerId);
        if (history == null || history.isEmpty()) {
            return List.of();
        }
        List<RecentMoveUsage> result = new ArrayList<>();
        synchronized (history) {
            int max = Math.min(limit, history.size());
            Iterator<RecentMoveUsage> it = history.descendingIterator();
            while (it.hasNext() && result.size() < max) {
                result.add(it.next());
            }
        }
        return result;
    }

    private static void recordRecentMove(UUID playerId, String technique, int abilityId, String moveName, long gameTime) {
        Deque<RecentMoveUsage> history = RECENT_MOVES.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        String safeTechnique = technique == null ? "" : technique.trim();
        String safeMoveName = moveName == null || moveName.isBlank() ? "Unknown Move" : moveName.trim();
        synchronized (history) {
            history.addLast(new RecentMoveUsage(safeTechnique, abilityId, safeMoveName, gameTime));
            // Keeps only the 30 most recent entries by dropping the oldest from the head.
            while (history.size() > MAX_RECENT_MOVES) {
                history.removeFirst();
            }
        }
    }

    private static void queueCursedEnergyAdjustment(UUID playerId, String technique, int abilityId, double previousEnergy,
                                                    long gameTime) {
        // Due no earlier than 3 ticks later so the cast's energy drain has time to appear; a
        // negative starting energy counts as 0.
        PENDING_CE.put(playerId, new PendingCursedEnergyAdjustment(technique, abilityId, Math.max(0.0D, previousEnergy),
                gameTime + CE_CAPTURE_TICKS));
    }

    private static void applyPendingCursedEnergyAdjustment(ServerPlayer player, Object vars, long gameTime) {
        UUID playerId = player.m_20148_();
        PendingCursedEnergyAdjustment pending = PENDING_CE.get(playerId);
        if (pending == null || gameTime < pending.applyAtTick()) {
            return;
        }
        PENDING_CE.remove(playerId);

        double currentEnergy = CursedFateBridge.getDoubleField(vars, CE_FIELD);
        // Energy gained since the cast counts as 0 spent.
        double observedSpent = Math.max(0.0D, pending.startEnergy() - currentEnergy);

        double overrideCost = MoveConfigStore.getMoveCursedEnergyCost(pending.technique(), pending.abilityId());
        // With no configured cost, the first measured drain above 0.01 is stored as the move's
        // cost, so later casts use that stored cost as their base.
        if (overrideCost < 0.0D && observedSpent > 0.01D) {
            MoveConfigStore.updateMoveCursedEnergyCost(pending.technique(), pending.abilityId(), observedSpent);
            MoveConfigStore.saveIfDirty();
        }

        // Start 100 and now 80 give observed 20; with no stored cost the base is 20, a technique
        // multiplier of 1.5 and a global of 1.0 give desired 30, delta 10 and target 70.
        double baseCost = overrideCost >= 0.0D ? overrideCost : observedSpent;
        double techniqueMultiplier = MoveConfigStore.getTechniqueCursedEnergyMultiplier(pending.technique());
        double globalMultiplier = MoveConfigStore.getGlobalCursedEnergyMultiplier();
        double desiredSpent = Math.max(0.0D, baseCost * techniqueMultiplier * globalMultiplier);
        double delta = desiredSpent - observedSpent;
        // Differences of 0.01 or less leave energy untouched.
        if (Math.abs(delta) <= 0.01D) {
            return;
        }

        double maxEnergy = CursedFateBridge.getDoubleField(vars, CE_MAX_FIELD);
        double targetEnergy = currentEnergy - delta;
        targetEnergy = Math.max(0.0D, targetEnergy);
        // A maximum of 0 or less skips the upper clamp; a negative delta refunds energy, but only
        // up to the maximum when one is set.
        if (maxEnergy > 0.0D) {
            targetEnergy = Math.min(targetEnergy, maxEnergy);
        }
        if (Math.abs(targetEnergy - currentEnergy) <= 0.01D) {
            return;
        }
        CursedFateBridge.setDoubleField(vars, CE_FIELD, targetEnergy);
        CursedFateBridge.syncPlayerVariables(vars, player);
    }

    public record AbilityState(int abilityId, String technique, long gameTime) {
    }

    private record ActiveAbilityState(int abilityId, String technique) {
    }

    public record RecentMoveUsage(String technique, int abilityId, String moveName, long gameTime) {
    }

    private record PendingCursedEnergyAdjustment(String technique, int abilityId, double startEnergy, long applyAtTick) {
    }
}
