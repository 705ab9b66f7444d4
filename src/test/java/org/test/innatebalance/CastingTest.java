/*
 * Tests cursed-energy handling around a cast. Each cast starts from a full 1000 CE pool, lets the
 * pool drop by a spent amount, then ticks so the mod can set the pool from the scaled cost. Other
 * tests check that a cast names and records its move, that the history keeps only the 30 newest
 * casts, and that logging out clears the player's tracking and saves the config.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.events.AbilityTracker;

class CastingTest extends GameTest {
    @BeforeAll
    static void setMultipliers() {
        // With a technique multiplier of 2.0 and a global one of 1.5, a cost is charged at 3 times
        // its size: a learnt cost of 100 leaves 1000 - 300 = 700.
        MoveConfigStore.updateTechniqueCursedEnergyMultiplier("Limitless", 2.0);
        MoveConfigStore.updateGlobalCursedEnergyMultiplier(1.5);
        run("set Technique Limitless");
    }

    @AfterEach
    void endCast() {
        // The game lives for the whole class, so the cast, pool and maximum are reset after each
        // test to keep one test's spend or cap out of the next.
        run("set AbilityToCast 0", "set CursedEnegry 1000", "set CursedEnegryMax 1000", "tick 1");
    }

    // Casts an ability from 1000 CE, of which Cursed Fate takes what it takes; 3 ticks later the mod corrects it
    private static double cast(int abilityId, double spent) {
        // A tick at cast 0 first makes the following ability id count as a fresh cast; the pool is
        // lowered only after the cast tick, as the amount spent.
        run("set AbilityToCast 0", "set CursedEnegry 1000", "tick 1", "set AbilityToCast " + abilityId, "tick 1", "set CursedEnegry " + (1000 - spent));
        run("tick 3");
        return game.vars.CursedEnegry;
    }

    @Test
    void aCastIsNamedRememberedAndItsCostLearntAndScaled() {
        assertEquals(700.0, cast(2, 100.0));
        assertEquals(100.0, MoveConfigStore.getMoveCursedEnergyCost("Limitless", 2));
        assertEquals("Red", MoveConfigStore.snapshot().get("Limitless").moves.get("2").name);
        AbilityTracker.RecentMoveUsage last = AbilityTracker.getRecentMoves(game.player.m_20148_(), 24).get(0);
        assertEquals(new AbilityTracker.RecentMoveUsage("Limitless", 2, "Red", last.gameTime()), last);
    }

    @Test
    void aSetCostWinsAndCursedEnergyStaysWithinZeroAndTheMaximum() {
        // A set cost of 50 is used instead of the 100 taken: 50 × 3 = 150, so 1000 - 150 = 850.
        MoveConfigStore.updateMoveCursedEnergyCost("Limitless", 1, 50.0);
        assertEquals(850.0, cast(1, 100.0));

        // 500 × 3 = 1500 is more than the pool, and the result is held at 0 instead of going
        // negative.
        MoveConfigStore.updateMoveCursedEnergyCost("Limitless", 1, 500.0);
        assertEquals(0.0, cast(1, 100.0));

        MoveConfigStore.updateMoveCursedEnergyCost("Limitless", 1, 0.0);
        // With cost 0 the expected pool is 1000, but the maximum is lowered to 950 in the same
        // step, so it is capped there.
        run("set AbilityToCast 0", "set CursedEnegry 1000", "tick 1", "set AbilityToCast 1", "tick 1", "set CursedEnegry 900", "set CursedEnegryMax 950", "tick 3");
        assertEquals(950.0, game.vars.CursedEnegry);
    }

    @Test
    void theHistoryKeepsThe30LatestCasts() {
        for (int i = 0; i < 32; i++) {
            // Ids alternate 3, 4, 3, 4 and each change counts as a new cast, giving 32 casts; the
            // last (i = 31) is id 4, so the entry before it is id 3, Hollow Purple.
            run("set AbilityToCast " + (i % 2 + 3), "tick 1");
        }
        List<AbilityTracker.RecentMoveUsage> history = AbilityTracker.getRecentMoves(game.player.m_20148_(), 100);
        assertEquals(30, history.size());
        assertEquals("Hollow Purple", history.get(1).moveName());
    }

    @Test
    void loggingOutDropsThePlayersStateAndSaves() {
        run("set AbilityToCast 4", "tick 1");
        MoveConfigStore.updateMultiplier("Limitless", 4, 6.0);
        UUID playerId = game.player.m_20148_();

        run("logout");
        assertNull(AbilityTracker.getLastAbility(playerId));
        assertTrue(AbilityTracker.getRecentMoves(playerId, 24).isEmpty());
        // The file already shows the 6.0 set just before logout, because logging out saved it.
        assertEquals(6.0, move("Limitless", 4).get("multiplier").getAsDouble());
    }
}
