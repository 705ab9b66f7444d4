/*
 * Covers the /innatebalance command. rescan writes every technique and move found in mod jars,
 * including an addon jar built on the fly with ASM, keeps names already set over placeholders and
 * excludes some moves. The damage scaling is applied after listeners at LOW priority. gui opens
 * the config screen only for an op player and refuses a source that is not a player.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.test.innatebalance.config.MoveConfigStore;

class CommandsTest extends GameTest {
    /**
     * The jar is written into the mods folder so the rescan reads it as a mod, and it is deleted
     * once the class is done.
     */
    private static final Path ADDON_JAR = Path.of("mods", "jjk-addon-1.0.jar");

    @AfterAll
    static void removeAddon() throws IOException {
        Files.deleteIfExists(ADDON_JAR);
    }

    @Test
    void theModHurtsLastAndScalesThroughItsListeners() {
        List<Float> seen = new ArrayList<>();
        // The LOW-priority listener records the amount it sees; it sees 10 while hit returns 30,
        // so the mod's ×3 comes after it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, LivingHurtEvent.class, event -> seen.add(event.getAmount()));
        // op 2 lets the player run /innatebalance; casting ability 2 and ticking makes Red the
        // last ability, so the hit below is credited to move 2.
        run("op 2", "set Technique Limitless", "set AbilityToCast 2", "tick 1");
        run("/innatebalance rescan");
        MoveConfigStore.updateMultiplier("Limitless", 2, 3.0);

        assertEquals(30.0F, hit("10 cursedfate.red player"));
        assertEquals(List.of(10.0F), seen);
        // Releasing the cast and ticking 200 ages out the last ability, so it cannot scale hits in
        // later tests.
        run("set AbilityToCast 0", "tick 200");
    }

    @Test
    void rescanWritesTheTechniquesAndMovesOfEveryModJar() throws IOException {
        writeAddonJar();
        // Casting and releasing ability 1 under the addon technique makes the store learn the
        // placeholder name "Ability 1" before any rescan.
        run("op 2", "set Technique Boogie Woogie", "set AbilityToCast 1", "tick 1", "set AbilityToCast 0", "tick 1");
        assertEquals("Ability 1", MoveConfigStore.snapshot().get("Boogie Woogie").moves.get("1").name);
        // A name given through ensureMove is expected to survive the rescan, unlike the
        // placeholder for move 1.
        MoveConfigStore.ensureMove("Boogie Woogie", 2, "Swap Two");
        run("set Technique Limitless");
        // run returns only the reply to its last line; "ran (1)" is the rescan's result.
        assertEquals("ran (1)", run("/innatebalance rescan"));

        JsonObject limitless = technique("Limitless");
        assertFalse(limitless.get("isAddon").getAsBoolean());
        JsonObject blue = move("Limitless", 1);
        assertEquals("Blue", blue.get("name").getAsString());
        assertTrue(blue.get("supportsChant").getAsBoolean());
        assertTrue(blue.get("recognizedDamage").getAsBoolean());
        JsonObject red = move("Limitless", 2);
        assertTrue(red.get("supportsFlow").getAsBoolean() && red.get("supportsMaxOutput").getAsBoolean());
        // Move 4 is expected to be written without recognizedDamage, unlike moves 1 and 2.
        assertFalse(move("Limitless", 4).get("recognizedDamage").getAsBoolean());

        JsonObject tenShadows = technique("Ten Shadows").getAsJsonObject("moves");
        assertEquals("Recast", tenShadows.getAsJsonObject("4").get("name").getAsString());
        assertNull(tenShadows.get("3"), "Cursed Inventory is excluded");

        assertTrue(technique("Boogie Woogie").get("isAddon").getAsBoolean());
        // The addon's first procedure holds three strings, and the rescan is expected to take
        // "Clap Swap" over "Boogie Woogie Clap" and "Second Name".
        assertEquals("Clap Swap", move("Boogie Woogie", 1).get("name").getAsString());
        assertEquals("Swap Two", move("Boogie Woogie", 2).get("name").getAsString(), "a placeholder never replaces a name");
        // six_eyes is written at 1.0 when nothing has set it.
        assertEquals(1.0, config().getAsJsonObject("traits").get("six_eyes").getAsDouble());
    }

    @Test
    void guiOpensTheScreenForAnOpPlayerOnly() {
        run("op 0", "set Technique Limitless");
        // At op 0 the gui node is not offered to the player, so the dispatcher answers with an
        // unknown command and no screen opens.
        assertTrue(run("/innatebalance gui").startsWith("Unknown or incomplete command"));
        assertNull(Minecraft.m_91087_().f_91080_);
        // A source with no entity passes the node's check, and the command itself then refuses to
        // run because it needs a player.
        CommandSyntaxException console = assertThrows(CommandSyntaxException.class,
                () -> game.dispatcher.execute("innatebalance gui", new CommandSourceStack(null)));
        assertEquals("A player is required to run this command here", console.getMessage());

        assertEquals("ran (1), screen open", run("op 2", "/innatebalance gui"));
        String screen = run("screen");
        // The technique set on the player is marked with "> " as the selected button.
        assertTrue(screen.contains("button [> Limitless]") && screen.contains("button [Ten Shadows]"), screen);
        assertTrue(screen.contains("box [Blue]"), screen);
        // GLFW key 256 (Escape) closes the screen so no later test starts with it open.
        run("key 256");
    }

    // An addon: a SetTechniqueProcedure naming its technique, and Ability<N>Procedure classes
    private static void writeAddonJar() throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(ADDON_JAR))) {
            addClass(jar, "jjkaddon/procedures/SetTechniqueProcedure", "Boogie Woogie");
            // Each procedure holds only constants: the technique name for SetTechniqueProcedure,
            // and an id as a double with the move's strings for each ability.
            addClass(jar, "jjkaddon/procedures/Ability1Procedure", 1.0, "Boogie Woogie Clap", "Clap Swap", "Second Name");
            addClass(jar, "jjkaddon/procedures/Ability2Procedure", 2.0);
        }
    }

    private static void addClass(JarOutputStream jar, String name, Object... constants) throws IOException {
        // COMPUTE_MAXS makes ASM work out the stack and local sizes, which is why visitMaxs below
        // is given zeros.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "execute", "()V", null, null);
        method.visitCode();
        for (Object constant : constants) {
            method.visitLdcInsn(constant);
            // A double takes two stack slots and needs POP2; a String takes one and needs POP, so
            // the stack is empty again before RETURN.
            method.visitInsn(constant instanceof Double ? Opcodes.POP2 : Opcodes.POP);
        }
        method.visitInsn(Opcodes.RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        // The entry path matches the internal class name, e.g.
        // jjkaddon/procedures/Ability1Procedure.class.
        jar.putNextEntry(new JarEntry(name + ".class"));
        jar.write(writer.toByteArray());
        jar.closeEntry();
    }
}
