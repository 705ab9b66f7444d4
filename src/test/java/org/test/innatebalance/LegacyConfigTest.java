/*
 * Starts from an older config that is a bare map of techniques with no wrapper object. Loading
 * reads a zero max-output multiplier as 1.0 and an infinite base damage as the unset -1. The file
 * is rewritten in the current format, with a global multiplier of 1.0 and four traits, and
 * excluded moves such as Cursed Inventory are removed.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;

class LegacyConfigTest extends GameTest {
    @BeforeAll
    static void writeLegacyConfig() throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, """
                {"Ten Shadows": {"moves": {
                  "2": {"name": "Nue", "multiplier": 2, "maxOutputMultiplier": 0, "baseDamage": Infinity},
                  "3": {"name": "Cursed Inventory"}}}}
                """);
    }

    @Test
    void aBareTechniqueMapIsReadAndRewrittenInTheCurrentFormat() {
        assertEquals(2.0, MoveConfigStore.getMultiplier("Ten Shadows", 2));
        assertEquals(1.0, MoveConfigStore.getMaxOutputMultiplier("Ten Shadows", 2));
        assertEquals(-1.0, MoveConfigStore.getMoveBaseDamage("Ten Shadows", 2));
        assertEquals(1.0, MoveConfigStore.getTraitMultiplier("perfect_body"));

        assertEquals(1.0, config().get("globalCursedEnergyMultiplier").getAsDouble());
        // Four traits are written even though the old file had none.
        assertEquals(4, config().getAsJsonObject("traits").size());
        assertEquals("Nue", move("Ten Shadows", 2).get("name").getAsString());
        assertNull(technique("Ten Shadows").getAsJsonObject("moves").get("3"), "excluded moves are pruned on load");
    }
}
