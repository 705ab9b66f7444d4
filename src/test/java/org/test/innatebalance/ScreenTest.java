/*
 * Drives the config screen through text commands: open runs the gui and picks a technique, and
 * edit focuses a box at its coordinates, clears it and types. The tests check that a saved edit
 * reaches the file and the technique is remembered, that drafts survive switching view and
 * technique, that bad numbers fall back, and that a history row jumps to a move's cost box.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;

class ScreenTest extends GameTest {
    @BeforeAll
    static void op() {
        run("op 2", "set Technique Limitless");
    }

    @AfterEach
    void close() {
        // Escape after each test, so every test opens a fresh screen.
        run("key 256");
    }

    private static String open(String technique) {
        run("/innatebalance gui", "click " + technique);
        return run("screen");
    }

    private static void edit(int x, int y, String text) {
        // Clicks one pixel inside the box's corner (698,318 becomes 699,319), then twelve
        // backspaces (GLFW 259) clear the old text.
        run("click " + (x + 1) + " " + (y + 1));
        for (int i = 0; i < 12; i++) {
            run("key 259");
        }
        run("type " + text);
    }

    @Test
    void anEditSavedInTheScreenReachesTheConfigAndTheTechniqueIsRemembered() {
        assertTrue(open("Limitless").contains("24,318 box [Blue]"));
        edit(698, 318, "2.5");
        run("click Save");
        assertEquals(2.5, move("Limitless", 1).get("multiplier").getAsDouble());

        run("click Ten Shadows", "key 256");
        assertTrue(run("/innatebalance gui", "screen").contains("button [> Ten Shadows]"));
    }

    @Test
    void draftsSurviveChangingViewAndTechnique() {
        open("Limitless");
        edit(698, 340, "5");
        run("click Undetected", "click Damage", "click Ten Shadows");
        // The draft 5 in Red's multiplier box outlasts the view and technique switches, and Save
        // while Ten Shadows is shown still writes it.
        assertTrue(run("click Limitless", "screen").contains("698,340 box [5]"));
        run("click Ten Shadows", "click Save");
        assertEquals(5.0, move("Limitless", 2).get("multiplier").getAsDouble());
    }

    @Test
    void aBadNumberFallsBackAndABlankCostIsSentAsUnset() {
        MoveConfigStore.updateMoveCursedEnergyCost("Limitless", 2, 40.0);
        assertTrue(open("Limitless").contains("640,340 box [40.0]"));
        // abc in the chant box makes the saved chant multiplier fall back to 1.0, and the emptied
        // cost box saves as -1.
        edit(756, 340, "abc");
        edit(640, 340, "");
        run("click Save");
        assertEquals(1.0, move("Limitless", 2).get("chantMultiplier").getAsDouble());
        assertEquals(-1.0, move("Limitless", 2).get("cursedEnergyCost").getAsDouble());
    }

    @Test
    void aHistoryRowJumpsToTheMovesCostBox() {
        run("set AbilityToCast 4", "tick 1", "set AbilityToCast 0", "tick 1");
        open("Ten Shadows");
        run("click History", "click Infinity");
        String screen = run("screen");
        // Clicking the history row switches to the move's technique and view and focuses its empty
        // cost box.
        assertTrue(screen.contains("button [> Limitless]") && screen.contains("button (inactive) [Undetected]"), screen);
        assertTrue(screen.contains("640,340 box (focused) []"), screen);
    }
}
