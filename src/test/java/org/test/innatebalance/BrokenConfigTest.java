/*
 * Checks that a config file holding truncated JSON is copied unchanged to a .bak sibling, and that
 * a rescan by an op then replaces it with the scanned Limitless moves.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BrokenConfigTest extends GameTest {
    static final Path BACKUP = CONFIG.resolveSibling("innatebalance-moves.json.bak");
    static final String BROKEN = "{\"techniques\": {\"Limitless\": {\"moves\": {\"1\": {\"name\": \"Blue\", \"multiplier\": 5";

    @BeforeAll
    static void writeBrokenConfig() throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, BROKEN);
        // Deleting any older backup means the last assertion can only pass if this run wrote the
        // copy.
        Files.deleteIfExists(BACKUP);
    }

    @Test
    void anUnreadableFileIsKeptBeforeTheRescanRewritesIt() throws IOException {
        run("op 2", "set Technique Limitless", "/innatebalance rescan");
        assertEquals("Blue", move("Limitless", 1).get("name").getAsString());
        assertEquals(BROKEN, Files.readString(BACKUP));
    }
}
