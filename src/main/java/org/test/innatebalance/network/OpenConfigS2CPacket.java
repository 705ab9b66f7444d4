/*
 * Carries the server's technique, move and trait configuration to the client, along with the
 * player's recent move history and a global cursed energy multiplier. fromStore builds it on the
 * server from MoveConfigStore and AbilityTracker, and encode writes it field by field. decode
 * reads the same order back, enforcing count limits and replacing non-finite values with defaults.
 * handle then passes the lists to ClientOpenHandler.open on the client thread, and an instance
 * does not change once built.
 */
package org.test.innatebalance.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.test.innatebalance.client.ClientOpenHandler;
import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.events.AbilityTracker;

public final class OpenConfigS2CPacket {
    /**
     * decode applies these as count limits through readBoundedCount and passes them to m_130136_
     * as string limits. encode does not check them, so a list larger than its limit makes the
     * receiving decode throw.
     */
    private static final int MAX_TECHNIQUE_COUNT = 256;
    private static final int MAX_MOVE_COUNT = 512;
    private static final int MAX_TRAIT_COUNT = 64;
    private static final int MAX_HISTORY_COUNT = 64;
    private static final int MAX_TECHNIQUE_NAME_LENGTH = 96;
    private static final int MAX_MOVE_NAME_LENGTH = 96;
    private static final int MAX_TRAIT_KEY_LENGTH = 48;
    private static final int MAX_TRAIT_NAME_LENGTH = 64;

    private final List<TechniqueData> techniques;
    private final List<TraitData> traits;
    private final List<RecentMoveData> recentMoves;
    private final double globalCursedEnergyMultiplier;

    public OpenConfigS2CPacket(List<TechniqueData> techniques,
                               List<TraitData> traits,
                               List<RecentMoveData> recentMoves,
                               double globalCursedEnergyMultiplier) {
        // A null list becomes empty and any other list is copied with List.copyOf, so later
        // changes to the caller's list do not reach the packet, and the stored lists are
        // unmodifiable.
        this.techniques = techniques == null ? List.of() : List.copyOf(techniques);
        this.traits = traits == null ? List.of() : List.copyOf(traits);
        this.recentMoves = recentMoves == null ? List.of() : List.copyOf(recentMoves);
        this.globalCursedEnergyMultiplier = globalCursedEnergyMultiplier;
    }

    /**
     * Wire layout: the technique count, then per technique its name, addon flag, two multipliers
     * and move count followed by each move's twelve fields; then the traits; then the recent
     * moves; then the global multiplier last. decode must read in exactly this order.
     */
    public static void encode(OpenConfigS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.techniques.size());
        for (TechniqueData technique : msg.techniques) {
            buf.m_130070_(technique.name);
            buf.writeBoolean(technique.isAddon);
            buf.writeDouble(technique.damageMultiplier);
            buf.writeDouble(technique.cursedEnergyMultiplier);
            // The move count goes before the moves so decode knows how many move records belong to
            // this technique before the next technique name starts.
            buf.m_130130_(technique.moves.size());
            for (MoveData move : technique.moves) {
                buf.m_130130_(move.abilityId);
                buf.m_130070_(move.name);
                buf.writeDouble(move.baseMultiplier);
                buf.writeDouble(move.chantMultiplier);
                buf.writeDouble(move.flowMultiplier);
                buf.writeDouble(move.maxOutputMultiplier);
                buf.writeBoolean(move.supportsChant);
                buf.writeBoolean(move.supportsFlow);
                buf.writeBoolean(move.supportsMaxOutput);
                buf.writeBoolean(move.recognizedDamage);
                buf.writeBoolean(move.dealsDamage);
                buf.writeDouble(move.cursedEnergyCost);
            }
        }

        buf.m_130130_(msg.traits.size());
        for (TraitData trait : msg.traits) {
            buf.m_130070_(trait.key);
            buf.m_130070_(trait.name);
            buf.writeDouble(trait.multiplier);
        }

        buf.m_130130_(msg.recentMoves.size());
        for (RecentMoveData move : msg.recentMoves) {
            buf.m_130070_(move.technique);
            buf.m_130130_(move.abilityId);
            buf.m_130070_(move.moveName);
        }

        buf.writeDouble(msg.globalCursedEnergyMultiplier);
    }

    /**
     * Reads fields in the order encode writes them. A count outside its limit makes
     * readBoundedCount throw IllegalArgumentException before that section is read, which fails the
     * whole packet.
     */
    public static OpenConfigS2CPacket decode(FriendlyByteBuf buf) {
        int techniqueCount = readBoundedCount(buf, MAX_TECHNIQUE_COUNT, "techniqueCount");
        List<TechniqueData> techniques = new ArrayList<>();
        for (int i = 0; i < techniqueCount; i++) {
            String name = buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH);
            boolean isAddon = buf.readBoolean();
            // Non-finite doubles are swapped for a neutral default, e.g. a NaN damage multiplier
            // arrives as 1.0.
            double damageMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
            double cursedEnergyMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
            int moveCount = readBoundedCount(buf, MAX_MOVE_COUNT, "moveCount");
            List<MoveData> moves = new ArrayList<>();
            for (int j = 0; j < moveCount; j++) {
                int abilityId = buf.m_130242_();
                String moveName = buf.m_130136_(MAX_MOVE_NAME_LENGTH);
                double baseMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
                double chantMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
                double flowMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
                double maxOutputMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
                boolean supportsChant = buf.readBoolean();
                boolean supportsFlow = buf.readBoolean();
                boolean supportsMaxOutput = buf.readBoolean();
                boolean recognizedDamage = buf.readBoolean();
                boolean dealsDamage = buf.readBoolean();
                // The cost falls back to -1.0 rather than 1.0, matching the fallback the update
                // handler uses for the same field.
                double cursedEnergyCost = finiteOrDefault(buf.readDouble(), -1.0);
                moves.add(new MoveData(abilityId, moveName, baseMultiplier, chantMultiplier, flowMultiplier, maxOutputMultiplier,
                        supportsChant, supportsFlow, supportsMaxOutput, recognizedDamage, dealsDamage, cursedEnergyCost));
            }
            techniques.add(new TechniqueData(name, isAddon, damageMultiplier, cursedEnergyMultiplier, moves));
        }

        int traitCount = readBoundedCount(buf, MAX_TRAIT_COUNT, "traitCount");
        List<TraitData> traits = new ArrayList<>();
        for (int i = 0; i < traitCount; i++) {
            String key = buf.m_130136_(MAX_TRAIT_KEY_LENGTH);
            String name = buf.m_130136_(MAX_TRAIT_NAME_LENGTH);
            double multiplier = finiteOrDefault(buf.readDouble(), 1.0);
            traits.add(new TraitData(key, name, multiplier));
        }

        int historyCount = readBoundedCount(buf, MAX_HISTORY_COUNT, "historyCount");
        List<RecentMoveData> recentMoves = new ArrayList<>();
        for (int i = 0; i < historyCount; i++) {
            // Java evaluates arguments left to right, so the technique name, ability id and move
            // name are read in the order encode wrote them.
            recentMoves.add(new RecentMoveData(
                    buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH),
                    buf.m_130242_(),
                    buf.m_130136_(MAX_MOVE_NAME_LENGTH)));
        }

        double globalCursedEnergyMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
        return new OpenConfigS2CPacket(techniques, traits, recentMoves, globalCursedEnergyMultiplier);
    }

    /**
     * The work is queued onto the main thread, and the nested supplier passed to DistExecutor
     * means ClientOpenHandler.open is only reached when running on the client. The packet is
     * marked handled right away, before the queued work runs.
     */
    public static void handle(OpenConfigS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientOpenHandler.open(msg.techniques, msg.traits, msg.recentMoves, msg.globalCursedEnergyMultiplier)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Builds the packet from a MoveConfigStore snapshot taken at call time; technique order
     * follows that map's iteration order.
     */
    public static OpenConfigS2CPacket fromStore(ServerPlayer player) {
        List<TechniqueData> techniques = new ArrayList<>();
        Map<String, MoveConfigStore.TechniqueConfig> snapshot = MoveConfigStore.snapshot();
        for (Map.Entry<String, MoveConfigStore.TechniqueConfig> entry : snapshot.entrySet()) {
            List<MoveData> moves = new ArrayList<>();
            for (Map.Entry<String, MoveConfigStore.MoveConfig> moveEntry : entry.getValue().moves.entrySet()) {
                int abilityId;
                try {
                    // Move keys are strings; any key that is not a plain integer, such as "abc",
                    // is skipped and never sent.
                    abilityId = Integer.parseInt(moveEntry.getKey());
                } catch (NumberFormatException ex) {
                    continue;
                }
                MoveConfigStore.MoveConfig config = moveEntry.getValue();
                // A null or blank name is replaced by a generated one, e.g. id 7 becomes "Ability
                // 7". The exclusion check runs after this, so generated names can be excluded too.
                String name = config.name == null || config.name.isBlank() ? "Ability " + abilityId : config.name;
                if (MoveConfigStore.isExcludedMoveName(name)) {
                    continue;
                }
                moves.add(new MoveData(
                        abilityId,
                        name,
                        config.multiplier,
                        config.chantMultiplier,
                        config.flowMultiplier,
                        config.maxOutputMultiplier,
                        config.supportsChant,
                        config.supportsFlow,
                        config.supportsMaxOutput,
                        config.recognizedDamage,
                        config.dealsDamage,
                        config.cursedEnergyCost
                ));
            }
            techniques.add(new TechniqueData(
                    entry.getKey(),
                    entry.getValue().isAddon,
                    entry.getValue().damageMultiplier,
                    entry.getValue().cursedEnergyMultiplier,
                    moves
            ));
        }
        Map<String, Double> traitMultipliers = MoveConfigStore.snapshotTraitMultipliers();
        List<TraitData> traits = new ArrayList<>();
        // Only traits with an entry in traitNames are sent; a trait without a stored multiplier
        // goes out with 1.0.
        for (Map.Entry<String, String> entry : MoveConfigStore.traitNames().entrySet()) {
            String key = entry.getKey();
            double multiplier = traitMultipliers.getOrDefault(key, 1.0);
            traits.add(new TraitData(key, entry.getValue(), multiplier));
        }
        List<RecentMoveData> recentMoves = new ArrayList<>();
        // The returned list must hold at most MAX_HISTORY_COUNT (64) usages, or decode on the
        // client rejects the whole packet.
        for (AbilityTracker.RecentMoveUsage usage : AbilityTracker.getRecentMoves(player.m_20148_(), 24)) {
            recentMoves.add(new RecentMoveData(usage.technique(), usage.abilityId(), usage.moveName()));
        }
        return new OpenConfigS2CPacket(techniques, traits, recentMoves, MoveConfigStore.getGlobalCursedEnergyMultiplier());
    }

    public List<TechniqueData> techniques() {
        return techniques;
    }

    public List<TraitData> traits() {
        return traits;
    }

    public List<RecentMoveData> recentMoves() {
        return recentMoves;
    }

    public double globalCursedEnergyMultiplier() {
        return globalCursedEnergyMultiplier;
    }

    /**
     * Reads a count with m_130242_ and rejects negative values or values above max; e.g. with max
     * 64, a value of 65 throws with a message naming the label. A value of 0 is accepted and
     * yields an empty section.
     */
    private static int readBoundedCount(FriendlyByteBuf buf, int max, String label) {
        final int value = buf.m_130242_();
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(label + " out of bounds: " + value);
        }
        return value;
    }

    /**
     * Returns value unless it is NaN or infinite, in which case fallback is returned.
     */
    private static double finiteOrDefault(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * One technique's two multipliers plus its moves; decode fills moves from its own ArrayList
     * per technique.
     */
    public record TechniqueData(String name, boolean isAddon, double damageMultiplier, double cursedEnergyMultiplier, List<MoveData> moves) {
    }

    public record MoveData(
            int abilityId,
            String name,
            double baseMultiplier,
            double chantMultiplier,
            double flowMultiplier,
            double maxOutputMultiplier,
            boolean supportsChant,
            boolean supportsFlow,
            boolean supportsMaxOutput,
            boolean recognizedDamage,
            boolean dealsDamage,
            double cursedEnergyCost
    ) {
    }

    public record TraitData(String key, String name, double multiplier) {
    }

    public record RecentMoveData(String technique, int abilityId, String moveName) {
    }
}
