/*
 * Tests how the amount of a hurt event is scaled by the attacker's last ability. The technique,
 * move, mode and trait multipliers multiply together, and the hit records the move's base damage.
 * A source entity keeps the multiplier of its first hit until it stops hitting for 120 ticks. Fire
 * and lava with no attacker reuse the multiplier of an earlier hit, and drowning does not. The
 * attacker is traced through projectiles and through entities that give an owner id.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import example.Example;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;

class DamageTest extends GameTest {
    @AfterEach
    void endCast() {
        // Ticking 400 after turning the modes and traits off lets the last ability and any
        // multipliers kept by a source expire before the next test.
        run("set AbilityToCast 0", "set Chant false", "set SixEyes false", "tick 400");
    }

    @Test
    void aHitIsScaledByTechniqueMoveModesAndTraitsAndTeachesTheMove() {
        MoveConfigStore.updateTechniqueDamageMultiplier("Limitless", 2.0);
        // Arguments are move, chant, flow and max output. With chant and Six Eyes on, 10 × 2
        // (technique) × 1.5 (move) × 2 (chant) × 4 (Six Eyes) = 240, and the 3.0 and 5.0 play no
        // part.
        MoveConfigStore.updateMoveMultipliers("Limitless", 3, 1.5, 2.0, 3.0, 5.0);
        MoveConfigStore.updateTraitMultiplier(MoveConfigStore.TRAIT_SIX_EYES, 4.0);
        run("set Technique Limitless", "set AbilityToCast 3", "set Chant true", "set SixEyes true", "tick 1");

        assertEquals(240.0F, hit("10 cursedfate.purple player"));
        // The unscaled 10 of the hit is stored as the move's base damage.
        assertEquals(10.0, MoveConfigStore.getMoveBaseDamage("Limitless", 3));
        assertTrue(MoveConfigStore.snapshot().get("Limitless").moves.get("3").dealsDamage);
        // The technique is set back to 1.0 so later tests are not scaled by it.
        MoveConfigStore.updateTechniqueDamageMultiplier("Limitless", 1.0);
    }

    @Test
    void laterHitsOfOneSourceReuseTheirMultiplierUntilTheyStopFor120Ticks() {
        MoveConfigStore.updateMultiplier("Ten Shadows", 2, 2.0);
        run("set Technique Ten Shadows", "set AbilityToCast 2", "tick 1");
        // 10 × 2 = 20, and the nue source now holds the multiplier 2.0.
        assertEquals(20.0F, hit("10 cursedfate.nue player"));

        MoveConfigStore.updateMultiplier("Ten Shadows", 2, 3.0);
        run("tick 100");
        // Within the window the same source keeps 2.0 despite the update to 3.0, while a new
        // source, nue_bolt, takes the current 3.0: 30.
        assertEquals(20.0F, hit("10 cursedfate.nue player"));
        assertEquals(30.0F, hit("10 cursedfate.nue_bolt player"));
        // 121 ticks without a hit end the source's streak, so its next hit takes 3.0.
        run("tick 121");
        assertEquals(30.0F, hit("10 cursedfate.nue player"));
    }

    @Test
    void fireWithNoAttackerReusesTheVictimsLastMultiplier() {
        MoveConfigStore.updateMultiplier("Limitless", 2, 3.0);
        run("set Technique Limitless", "set AbilityToCast 2", "tick 1", "hit 10 player player");

        // 5 × 3 = 15 for fire and lava with no attacker; drowning stays at 5, and after 121 ticks
        // fire is no longer scaled.
        assertEquals(15.0F, hit("5 onFire none"));
        assertEquals(15.0F, hit("5 lava none"));
        assertEquals(5.0F, hit("5 drown none"));
        run("tick 121");
        assertEquals(5.0F, hit("5 inFire none"));
    }

    @Test
    void theLastAbilityCountsFor120TicksAfterTheCast() {
        MoveConfigStore.updateMultiplier("Limitless", 1, 2.0);
        run("set Technique Limitless", "set AbilityToCast 1", "tick 1", "set AbilityToCast 0", "tick 119");
        // 119 ticks after the cast was released the ×2 still applies; two more ticks and the hit
        // comes through unscaled.
        assertEquals(20.0F, hit("10 player player"));
        run("tick 2");
        assertEquals(10.0F, hit("10 player player"));
    }

    @Test
    void theAttackerIsFoundThroughProjectilesAndOwnerIds() {
        MoveConfigStore.updateMultiplier("Limitless", 4, 2.0);
        run("set Technique Limitless", "set AbilityToCast 4", "tick 1");
        // The arrow's shooter and a Construct whose owner id is the player's both count as the
        // player; a random owner id finds no caster and leaves 10.
        assertEquals(20.0F, hit("10 arrow projectile"));
        assertEquals(20.0F, hurt(10.0F, "mob", new Construct(game.level, game.player.m_20148_())));
        assertEquals(10.0F, hurt(10.0F, "mob", new Construct(game.level, UUID.randomUUID())));
    }

    // A modded entity that names its owner without OwnableEntity
    public static final class Construct extends Entity {
        private final UUID owner;

        public Construct(Level level, UUID owner) {
            super(Example.ZOMBIE, level);
            this.owner = owner;
        }

        public UUID getOwnerUUID() {
            return owner;
        }
    }
}
