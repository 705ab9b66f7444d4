/*
 * Tests how hits by summoned entities are credited to a caster of Ten Shadows (move 1 at ×2, move
 * 2 at ×3). An owned summon keeps the multiplier of the move that summoned it even after the
 * caster moves on, until it despawns, after which its hits take the current move. An ownerless
 * summon counts for the one recent caster near it, and for nobody when two casters are as near,
 * the cast is 41 ticks old or the caster is 50 blocks away.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;

class SummonTest extends GameTest {
    @BeforeAll
    static void setMultipliers() {
        MoveConfigStore.updateMultiplier("Ten Shadows", 1, 2.0);
        MoveConfigStore.updateMultiplier("Ten Shadows", 2, 3.0);
        run("set Technique Ten Shadows");
    }

    @AfterEach
    void endCast() {
        run("despawn", "set AbilityToCast 0", "tick 400");
        game.player.m_6034_(0.0, 0.0, 0.0);
    }

    @Test
    void anOwnedSummonHitsWithTheMoveThatSummonedItUntilItLeaves() {
        run("set AbilityToCast 1", "tick 1", "summon owned", "set AbilityToCast 2", "tick 1");
        Entity dog = game.summon;
        // The caster is already on move 2, yet the summon hits at move 1's ×2: 20.
        assertEquals(20.0F, hit("10 mob summon"));

        run("despawn");
        // After despawning, the same entity's hit takes the current move 2: 30.
        assertEquals(30.0F, hurt(10.0F, "mob.bite", dog));
    }

    @Test
    void anOwnerlessSummonCountsForTheOneCasterNearIt() {
        run("set AbilityToCast 1", "tick 1", "summon ownerless", "set AbilityToCast 2", "tick 1");
        assertEquals(20.0F, hit("10 mob summon"));
    }

    @Test
    void anOwnerlessSummonCountsForNobodyWhenTwoAreAsNearOrTheCastIsFarOrLate() {
        // A second player with the same technique and cast, 2 blocks off, is ticked by hand so the
        // mod records its cast as well.
        ServerPlayer other = new ServerPlayer(game.level);
        CursedfateModVariables.PlayerVariables otherVars = new CursedfateModVariables.PlayerVariables();
        other.attachCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, otherVars);
        other.m_6034_(2.0, 0.0, 0.0);
        otherVars.Technique = "Ten Shadows";
        otherVars.AbilityToCast = 1;
        run("set AbilityToCast 1", "tick 1");
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, other));
        run("summon ownerless");
        // With two casters that near, neither is credited and the hit stays 10.
        assertEquals(10.0F, hit("10 mob summon"));
        game.level.m_6907_().remove(other);

        // Summoned 41 ticks after the cast was released, it is too late to be credited.
        run("despawn", "set AbilityToCast 0", "tick 41", "summon ownerless");
        assertEquals(10.0F, hit("10 mob summon"));

        // A fresh cast of move 2, but with the caster 50 blocks away when the summon appears,
        // gives no credit.
        run("despawn", "set AbilityToCast 2", "tick 1");
        game.player.m_6034_(50.0, 0.0, 0.0);
        run("summon ownerless");
        assertEquals(10.0F, hit("10 mob summon"));
    }
}
