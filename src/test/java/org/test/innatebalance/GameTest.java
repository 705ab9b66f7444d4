/*
 * Gives each test class one shared game. startGame deletes the config file and creates the Example
 * before any subclass @BeforeAll, since JUnit runs a superclass's @BeforeAll first; subclasses
 * that write CONFIG therefore do so after the deletion and after the game exists. The helpers
 * drive the game with text lines (run), read back hurt amounts (hit, hurt) and read the saved
 * config as JSON (config, technique, move).
 */
package org.test.innatebalance;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.Example;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.BeforeAll;

// Each test class runs in its own JVM (see pom.xml): one game, one MoveConfigStore, in target/game
abstract class GameTest {
    static final Path CONFIG = Path.of("config", "innatebalance-moves.json");
    static Example game;

    @BeforeAll
    static void startGame() throws IOException {
        Files.deleteIfExists(CONFIG);
        game = new Example();
    }

    /**
     * Only the reply to the last line is returned; earlier replies are dropped, and with no lines
     * the result is "".
     */
    static String run(String... lines) {
        String answer = "";
        for (String line : lines) {
            answer = game.run(line);
        }
        return answer;
    }

    static float hit(String hit) {
        // The reply must contain "-> " followed by the final amount, e.g. "... -> 20.0" gives
        // 20.0; without it, index 1 is out of bounds and this throws.
        return Float.parseFloat(run("hit " + hit).split("-> ")[1]);
    }

    static float hurt(float amount, String msgId, Entity by) {
        // The event is posted straight to the bus with game.mob as the one hurt, so only listeners
        // on that bus can change the amount returned.
        LivingHurtEvent event = new LivingHurtEvent(game.mob, new DamageSource(msgId, by, by), amount);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    static JsonObject config() {
        try {
            // The file is read again on each call, so the result shows the latest save.
            return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static JsonObject technique(String technique) {
        return config().getAsJsonObject("techniques").getAsJsonObject(technique);
    }

    static JsonObject move(String technique, int abilityId) {
        // Moves are keyed by the id as a decimal string (1 becomes "1"); a missing move gives
        // null, and a missing technique makes this throw a NullPointerException.
        return technique(technique).getAsJsonObject("moves").getAsJsonObject(Integer.toString(abilityId));
    }
}
