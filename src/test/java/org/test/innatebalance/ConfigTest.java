/*
 * Starts from a config in the current format that holds some odd values and checks how loading
 * normalises them. A chant multiplier of 0 reads as 1.0 and a NaN cost as the unset -1. An unknown
 * trait is dropped, a missing trait is written at 1.0, and move 7, which Limitless lacks, is gone
 * once the file is rewritten. The rewrite must leave no .tmp file behind.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;

class ConfigTest extends GameTest {
    @BeforeAll
    static void writeConfig() throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, """
                {"techniques": {"Limitless": {"damageMultiplier": 2.5, "moves": {
                  "1": {"name": "Blue", "multiplier": 1.5, "chantMultiplier": 0, "flowMultiplier": 3, "cursedEnergyCost": NaN},
                  "7": {"name": "Crimson Blood", "multiplier": 4}}}},
                 "traits": {"six_eyes": 2, "made_up": 5},
                 "globalCursedEnergyMultiplier": 0.5}
                """);
    }

    @Test
    void theCurrentFormatIsReadAndNormalised() {
        assertEquals(2.5, MoveConfigStore.getTechniqueDamageMultiplier("Limitless"));
        assertEquals(1.5, MoveConfigStore.getMultiplier("Limitless", 1));
        // The chant value 0 reads as 1.0, while the flow value 3 is kept as written.
        assertEquals(1.0, MoveConfigStore.getChantMultiplier("Limitless", 1));
        assertEquals(3.0, MoveConfigStore.getFlowMultiplier("Limitless", 1));
        assertEquals(-1.0, MoveConfigStore.getMoveCursedEnergyCost("Limitless", 1));
        assertEquals(0.5, MoveConfigStore.getGlobalCursedEnergyMultiplier());

        JsonObject traits = config().getAsJsonObject("traits");
        assertEquals(2.0, traits.get("six_eyes").getAsDouble());
        assertEquals(1.0, traits.get("flesh_arms").getAsDouble());
        assertFalse(traits.has("made_up"));
        // Move 7 is in the written file but is expected to be absent after the store saves.
        assertNull(technique("Limitless").getAsJsonObject("moves").get("7"));
        assertEquals(1.0, move("Limitless", 1).get("chantMultiplier").getAsDouble());
        // The store may write through a .tmp sibling, but none may remain once the load is over.
        assertFalse(Files.exists(CONFIG.resolveSibling("innatebalance-moves.json.tmp")));
    }
}
