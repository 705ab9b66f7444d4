/*
 * Carries a client's edits to the server: move names, multipliers and cursed energy costs, trait
 * multipliers, per-technique damage and cursed energy multipliers, and a global cursed energy
 * multiplier. encode and decode share one field order, and decode bounds counts and string lengths
 * but leaves most doubles as sent. handle runs on the server thread and drops senders that fail
 * the m_20310_(2) check. It then sanitizes identifiers and non-finite numbers, writes each change
 * into MoveConfigStore, and saves once at the end.
 */
package org.test.innatebalance.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.test.innatebalance.config.MoveConfigStore;

public final class UpdateMultiplierC2SPacket {
    /**
     * Limits that decode applies to counts and string lengths. MAX_ABILITY_ID is checked only in
     * handle, so out-of-range ids are read in full and then skipped.
     */
    private static final int MAX_TECHNIQUE_NAME_LENGTH = 96;
    private static final int MAX_MOVE_NAME_LENGTH = 96;
    private static final int MAX_TRAIT_KEY_LENGTH = 48;
    private static final int MAX_ENTRY_COUNT = 512;
    private static final int MAX_TRAIT_COUNT = 64;
    private static final int MAX_TECHNIQUE_DAMAGE_COUNT = 256;
    private static final int MAX_TECHNIQUE_ENERGY_COUNT = 256;
    private static final int MAX_ABILITY_ID = 512;

    /**
     * The technique every item in entries belongs to; the other lists name their own technique or
     * key per item.
     */
    private final String technique;
    private final List<Entry> entries;
    private final List<TraitEntry> traitEntries;
    private final List<TechniqueDamageEntry> techniqueDamageEntries;
    private final List<TechniqueEnergyEntry> techniqueEnergyEntries;
    private final double globalCursedEnergyMultiplier;

    public UpdateMultiplierC2SPacket(String technique,
                                     List<Entry> entries,
                                     List<TraitEntry> traitEntries,
                                     List<TechniqueDamageEntry> techniqueDamageEntries,
                                     List<TechniqueEnergyEntry> techniqueEnergyEntries,
                                     double globalCursedEnergyMultiplier) {
        // handle turns a null or blank technique into "" and then skips every move entry.
        this.technique = technique;
        this.entries = entries == null ? List.of() : List.copyOf(entries);
        this.traitEntries = traitEntries == null ? List.of() : List.copyOf(traitEntries);
        this.techniqueDamageEntries = techniqueDamageEntries == null ? List.of() : List.copyOf(techniqueDamageEntries);
        this.techniqueEnergyEntries = techniqueEnergyEntries == null ? List.of() : List.copyOf(techniqueEnergyEntries);
        this.globalCursedEnergyMultiplier = globalCursedEnergyMultiplier;
    }

    /**
     * Wire layout: technique name, move entries of seven fields each, trait entries, technique
     * damage entries, technique energy entries, then the global multiplier last; decode reads the
     * same order.
     */
    public static void encode(UpdateMultiplierC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.technique);
        buf.m_130130_(msg.entries.size());
        for (Entry entry : msg.entries) {
            buf.m_130130_(entry.abilityId);
            buf.m_130070_(entry.name);
            buf.writeDouble(entry.baseMultiplier);
            buf.writeDouble(entry.chantMultiplier);
            buf.writeDouble(entry.flowMultiplier);
            buf.writeDouble(entry.maxOutputMultiplier);
            buf.writeDouble(entry.cursedEnergyCost);
        }
        buf.m_130130_(msg.traitEntries.size());
        for (TraitEntry trait : msg.traitEntries) {
            buf.m_130070_(trait.key);
            buf.writeDouble(trait.multiplier);
        }
        buf.m_130130_(msg.techniqueDamageEntries.size());
        for (TechniqueDamageEntry entry : msg.techniqueDamageEntries) {
            buf.m_130070_(entry.technique);
            buf.writeDouble(entry.multiplier);
        }
        buf.m_130130_(msg.techniqueEnergyEntries.size());
        for (TechniqueEnergyEntry entry : msg.techniqueEnergyEntries) {
            buf.m_130070_(entry.technique);
            buf.writeDouble(entry.multiplier);
        }
        buf.writeDouble(msg.globalCursedEnergyMultiplier);
    }

    /**
     * Only the global multiplier is filtered here; the per-entry doubles keep NaN or infinite
     * values until handle replaces them.
     */
    public static UpdateMultiplierC2SPacket decode(FriendlyByteBuf buf) {
        String technique = buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH);
        int count = readBoundedCount(buf, MAX_ENTRY_COUNT, "entryCount");
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int abilityId = buf.m_130242_();
            String name = buf.m_130136_(MAX_MOVE_NAME_LENGTH);
            double baseMultiplier = buf.readDouble();
            double chantMultiplier = buf.readDouble();
            double flowMultiplier = buf.readDouble();
            double maxOutputMultiplier = buf.readDouble();
            double cursedEnergyCost = buf.readDouble();
            entries.add(new Entry(abilityId, name, baseMultiplier, chantMultiplier, flowMultiplier, maxOutputMultiplier, cursedEnergyCost));
        }
        int traitCount = readBoundedCount(buf, MAX_TRAIT_COUNT, "traitCount");
        List<TraitEntry> traitEntries = new ArrayList<>();
        for (int i = 0; i < traitCount; i++) {
            String key = buf.m_130136_(MAX_TRAIT_KEY_LENGTH);
            double multiplier = buf.readDouble();
            traitEntries.add(new TraitEntry(key, multiplier));
        }
        int techniqueDamageCount = readBoundedCount(buf, MAX_TECHNIQUE_DAMAGE_COUNT, "techniqueDamageCount");
        List<TechniqueDamageEntry> techniqueDamageEntries = new ArrayList<>();
        for (int i = 0; i < techniqueDamageCount; i++) {
            String techniqueName = buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH);
            double multiplier = buf.readDouble();
            techniqueDamageEntries.add(new TechniqueDamageEntry(techniqueName, multiplier));
        }
        int techniqueEnergyCount = readBoundedCount(buf, MAX_TECHNIQUE_ENERGY_COUNT, "techniqueEnergyCount");
        List<TechniqueEnergyEntry> techniqueEnergyEntries = new ArrayList<>();
        for (int i = 0; i < techniqueEnergyCount; i++) {
            String techniqueName = buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH);
            double multiplier = buf.readDouble();
            techniqueEnergyEntries.add(new TechniqueEnergyEntry(techniqueName, multiplier));
        }
        // A non-finite value becomes NaN, which handle treats as no change; e.g. a sender writing
        // Infinity or NaN leaves the stored global multiplier untouched.
        double globalCursedEnergyMultiplier = finiteOrDefault(buf.readDouble(), Double.NaN);
        return new UpdateMultiplierC2SPacket(technique, entries, traitEntries, techniqueDamageEntries, techniqueEnergyEntries, globalCursedEnergyMultiplier);
    }

    public static void handle(UpdateMultiplierC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // All reads and writes of MoveConfigStore happen inside the queued task on the server
        // thread, not in the network callback itself.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // If the sender is missing, or m_20310_(2) is false for them, no change is applied and
            // nothing is saved.
            if (player == null || !player.m_20310_(2)) {
                return;
            }
            String technique = sanitizeIdentifier(msg.technique, MAX_TECHNIQUE_NAME_LENGTH);
            for (Entry entry : msg.entries) {
                // The blank-technique check sits inside the loop, so a blank technique skips every
                // entry. Ids outside 1 to 512, e.g. 0 or 513, are skipped one by one.
                if (technique.isBlank() || !isAbilityIdValid(entry.abilityId)) {
                    continue;
                }
                final String name = sanitizeIdentifier(entry.name, MAX_MOVE_NAME_LENGTH);
                // The name is written even if sanitizing left it empty. Multipliers default to 1.0
                // and the cost to -1.0 when not finite.
                MoveConfigStore.updateMoveName(technique, entry.abilityId, name);
                MoveConfigStore.updateMoveMultipliers(technique, entry.abilityId,
                        finiteOrDefault(entry.baseMultiplier, 1.0),
                        finiteOrDefault(entry.chantMultiplier, 1.0),
                        finiteOrDefault(entry.flowMultiplier, 1.0),
                        finiteOrDefault(entry.maxOutputMultiplier, 1.0));
                MoveConfigStore.updateMoveCursedEnergyCost(technique, entry.abilityId, finiteOrDefault(entry.cursedEnergyCost, -1.0));
            }
            // In this loop and the two below, keys are trimmed and cut to their length limits,
            // entries that end up blank are ignored, and non-finite multipliers become 1.0.
            for (TraitEntry traitEntry : msg.traitEntries) {
                String key = sanitizeIdentifier(traitEntry.key, MAX_TRAIT_KEY_LENGTH);
                if (!key.isBlank()) {
                    MoveConfigStore.updateTraitMultiplier(key, finiteOrDefault(traitEntry.multiplier, 1.0));
                }
            }
            for (TechniqueDamageEntry damageEntry : msg.techniqueDamageEntries) {
                String techniqueName = sanitizeIdentifier(damageEntry.technique, MAX_TECHNIQUE_NAME_LENGTH);
                if (!techniqueName.isBlank()) {
                    MoveConfigStore.updateTechniqueDamageMultiplier(techniqueName, finiteOrDefault(damageEntry.multiplier, 1.0));
                }
            }
            for (TechniqueEnergyEntry energyEntry : msg.techniqueEnergyEntries) {
                String techniqueName = sanitizeIdentifier(energyEntry.technique, MAX_TECHNIQUE_NAME_LENGTH);
                if (!techniqueName.isBlank()) {
                    MoveConfigStore.updateTechniqueCursedEnergyMultiplier(techniqueName, finiteOrDefault(energyEntry.multiplier, 1.0));
                }
            }
            // NaN here means the sender wrote a NaN or non-finite value, and the global multiplier
            // is left as it was.
            if (!Double.isNaN(msg.globalCursedEnergyMultiplier)) {
                MoveConfigStore.updateGlobalCursedEnergyMultiplier(msg.globalCursedEnergyMultiplier);
            }
            // Saving runs once after all updates in this packet, not after each one.
            MoveConfigStore.saveIfDirty(true);
        });
        ctx.get().setPacketHandled(true);
    }

    public String technique() {
        return technique;
    }

    public List<Entry> entries() {
        return entries;
    }

    public List<TraitEntry> traitEntries() {
        return traitEntries;
    }

    public List<TechniqueEnergyEntry> techniqueEnergyEntries() {
        return techniqueEnergyEntries;
    }

    public List<TechniqueDamageEntry> techniqueDamageEntries() {
        return techniqueDamageEntries;
    }

    public double globalCursedEnergyMultiplier() {
        return globalCursedEnergyMultiplier;
    }

    /**
     * Same bounds check as in the open-config packet: a count that is negative or above max throws
     * IllegalArgumentException naming the label.
     */
    private static int readBoundedCount(FriendlyByteBuf buf, int max, String label) {
        final int value = buf.m_130242_();
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(label + " out of bounds: " + value);
        }
        return value;
    }

    private static double finiteOrDefault(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Accepts ids 1 through 512 inclusive; 0 and negatives fail.
     */
    private static boolean isAbilityIdValid(int abilityId) {
        return abilityId > 0 && abilityId <= MAX_ABILITY_ID;
    }

    /**
     * Returns "" for null or whitespace-only input, otherwise the trimmed value cut to maxLength
     * characters; e.g. "  Slash  " becomes "Slash", and a 100-character move name keeps its first
     * 96.
     */
    private static String sanitizeIdentifier(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (trimmed.length() <= maxLength) {
            return trimmed;
        }
        return trimmed.substring(0, maxLength);
    }

    /**
     * One move edit for the packet's technique; its doubles may be non-finite until handle
     * sanitizes them.
     */
    public record Entry(
            int abilityId,
            String name,
            double baseMultiplier,
            double chantMultiplier,
            double flowMultiplier,
            double maxOutputMultiplier,
            double cursedEnergyCost
    ) {
    }

    public record TraitEntry(String key, double multiplier) {
    }

    public record TechniqueDamageEntry(String technique, double multiplier) {
    }

    public record TechniqueEnergyEntry(String technique, double multiplier) {
    }
}
