/*
 * Tests the two config packets. An update sent by an op is trimmed, sanitised and saved at once,
 * and a rename survives a later rescan, while an update from a non-op leaves the parsed config
 * unchanged. Both packets keep every field through an encode and decode on a FriendlyByteBuf, and
 * decoding refuses a count past its bound or a string that is too long.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.network.NetworkHandler;
import org.test.innatebalance.network.OpenConfigS2CPacket;
import org.test.innatebalance.network.UpdateMultiplierC2SPacket;

class PacketsTest extends GameTest {
    /**
     * Builds an update for move 1 with out-of-range values (NaN chant, -3 flow, infinite max
     * output, -5 cost), plus one trait, one technique damage entry, one technique energy entry and
     * a global multiplier of 0.5.
     */
    private static UpdateMultiplierC2SPacket update(String technique, String name, double base) {
        return new UpdateMultiplierC2SPacket(technique,
                List.of(new UpdateMultiplierC2SPacket.Entry(1, name, base, Double.NaN, -3.0, Double.POSITIVE_INFINITY, -5.0)),
                List.of(new UpdateMultiplierC2SPacket.TraitEntry("flesh_arms", 1.5)),
                List.of(new UpdateMultiplierC2SPacket.TechniqueDamageEntry("Limitless", 1.25)),
                List.of(new UpdateMultiplierC2SPacket.TechniqueEnergyEntry("Limitless", 0.75)), 0.5);
    }

    @Test
    void anOpsUpdateIsAppliedSanitisedAndSavedAtOnceAndARenameStays() {
        run("op 2", "set Technique Limitless", "/innatebalance rescan");
        // Padded names check trimming; the expected results are chant NaN as 1.0, flow -3 as 0.0,
        // max output ∞ as 1.0 and cost -5 as the unset -1.
        NetworkHandler.getChannel().sendToServer(update("  Limitless ", "  Azure ", 2.0));

        JsonObject blue = move("Limitless", 1);
        assertEquals("Azure", blue.get("name").getAsString());
        assertEquals(2.0, blue.get("multiplier").getAsDouble());
        assertEquals(1.0, blue.get("chantMultiplier").getAsDouble());
        assertEquals(0.0, blue.get("flowMultiplier").getAsDouble());
        assertEquals(1.0, blue.get("maxOutputMultiplier").getAsDouble());
        assertEquals(-1.0, blue.get("cursedEnergyCost").getAsDouble());
        assertEquals(1.5, config().getAsJsonObject("traits").get("flesh_arms").getAsDouble());
        assertEquals(1.25, technique("Limitless").get("damageMultiplier").getAsDouble());
        assertEquals(0.75, technique("Limitless").get("cursedEnergyMultiplier").getAsDouble());
        assertEquals(0.5, config().get("globalCursedEnergyMultiplier").getAsDouble());

        // The rescan must not put the scanned name Blue back over the name an op set.
        run("/innatebalance rescan");
        assertEquals("Azure", move("Limitless", 1).get("name").getAsString());
    }

    @Test
    void aNonOpsUpdateChangesNothing() {
        // The player drops to op 1 after the rescan, so the update comes from a non-op.
        run("op 2", "set Technique Limitless", "/innatebalance rescan", "op 1");
        String before = config().toString();
        NetworkHandler.getChannel().sendToServer(update("Ten Shadows", "Hacked", 9.0));
        assertEquals(before, config().toString());
    }

    @Test
    void thePacketsKeepEveryFieldInOrder() {
        // Casting and releasing 3 puts Hollow Purple first in the recent moves the packet carries.
        run("op 2", "set Technique Limitless", "set AbilityToCast 3", "tick 1", "set AbilityToCast 0", "tick 1", "/innatebalance rescan");
        OpenConfigS2CPacket open = OpenConfigS2CPacket.fromStore(game.player);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The same buffer is reused for the update below, which works only because decode read
        // back everything encode wrote.
        OpenConfigS2CPacket.encode(open, buf);
        OpenConfigS2CPacket decoded = OpenConfigS2CPacket.decode(buf);
        assertEquals(open.techniques(), decoded.techniques());
        assertEquals(open.traits(), decoded.traits());
        assertEquals("Hollow Purple", decoded.recentMoves().get(0).moveName());
        assertEquals(open.globalCursedEnergyMultiplier(), decoded.globalCursedEnergyMultiplier());

        UpdateMultiplierC2SPacket update = update("Limitless", "Blue", 2.0);
        UpdateMultiplierC2SPacket.encode(update, buf);
        UpdateMultiplierC2SPacket back = UpdateMultiplierC2SPacket.decode(buf);
        assertEquals(update.entries(), back.entries());
        assertEquals(update.traitEntries(), back.traitEntries());
        assertEquals(update.techniqueDamageEntries(), back.techniqueDamageEntries());
        assertEquals(update.techniqueEnergyEntries(), back.techniqueEnergyEntries());
        assertEquals(0.5, back.globalCursedEnergyMultiplier());
    }

    @Test
    void countsPastTheirBoundsAndTooLongStringsAreRefused() {
        // A count of 257 with nothing after it must be refused as past its bound before any entry
        // is read.
        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer()).m_130130_(257);
        assertThrows(IllegalArgumentException.class, () -> OpenConfigS2CPacket.decode(tooMany));

        FriendlyByteBuf tooLong = new FriendlyByteBuf(Unpooled.buffer());
        // A 97-character technique name still encodes, but decoding refuses it.
        UpdateMultiplierC2SPacket.encode(update("L".repeat(97), "Blue", 1.0), tooLong);
        assertThrows(IllegalArgumentException.class, () -> UpdateMultiplierC2SPacket.decode(tooLong));
    }
}
