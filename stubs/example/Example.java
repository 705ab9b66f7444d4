// The host's part, standing in for Forge and Minecraft: builds the mod, one player, a mob, and runs typed lines (see README).
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.test.innatebalance.Innatebalance;

public final class Example {
    public static final EntityType<LivingEntity> ZOMBIE = new EntityType<>(new ResourceLocation("minecraft", "zombie"));
    public static final EntityType<Summon> DIVINE_DOG = new EntityType<>(new ResourceLocation("cursedfate", "divine_dog"));
    public static final EntityType<Projectile> ARROW = new EntityType<>(new ResourceLocation("minecraft", "arrow"));

    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final ServerLevel level = new ServerLevel();
    public final ServerPlayer player = new ServerPlayer(level);
    public final CursedfateModVariables.PlayerVariables vars = new CursedfateModVariables.PlayerVariables();
    public final LivingEntity mob = new LivingEntity(ZOMBIE, level);
    public Entity summon;

    public Example() {
        new Innatebalance();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        vars.CursedEnegry = 1000.0;
        vars.CursedEnegryMax = 1000.0;
        player.attachCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, vars);
        mob.m_6034_(3.0, 0.0, 0.0);
        Minecraft.m_91087_().player = player;
    }

    public static void main(String[] args) throws IOException {
        Example game = new Example();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println(game.run(line.trim()));
            }
        }
    }

    public String run(String line) {
        if (line.startsWith("/")) {
            try {
                int result = dispatcher.execute(line.substring(1), new CommandSourceStack(player));
                return "ran (" + result + ")" + (screen() == null ? "" : ", screen open");
            } catch (CommandSyntaxException ex) {
                return ex.getMessage();
            }
        }
        String[] words = line.split(" +", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            return switch (words[0]) {
                case "op" -> {
                    player.permissionLevel = Integer.parseInt(rest);
                    yield "op level " + player.permissionLevel;
                }
                case "set" -> set(rest.split(" ", 2));
                case "vars" -> vars();
                case "tick" -> tick(Integer.parseInt(rest));
                case "hit" -> hit(rest.split(" +"));
                case "summon" -> summon(rest.equals("owned"));
                case "despawn" -> despawn();
                case "screen" -> screenText();
                case "click" -> click(rest);
                case "type" -> withScreen(screen -> rest.chars().forEach(c -> screen.m_5534_((char) c, 0)), "typed " + rest);
                case "key" -> withScreen(screen -> screen.m_7933_(Integer.parseInt(rest), 0, 0), "pressed " + rest);
                case "logout" -> {
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                    yield "logged out";
                }
                default -> "unknown line: " + line;
            };
        } catch (RuntimeException | ReflectiveOperationException ex) {
            return "bad line: " + line + " (" + ex + ")";
        }
    }

    private String set(String[] nameAndValue) throws ReflectiveOperationException {
        String name = nameAndValue[0];
        String value = nameAndValue.length > 1 ? nameAndValue[1] : "";
        Field field = vars.getClass().getField(name);
        if (field.getType() == String.class) {
            field.set(vars, value);
        } else if (field.getType() == double.class) {
            field.setDouble(vars, Double.parseDouble(value));
        } else {
            field.setBoolean(vars, Boolean.parseBoolean(value));
        }
        return name + " = " + field.get(vars);
    }

    private String vars() throws IllegalAccessException {
        List<String> values = new ArrayList<>();
        for (Field field : vars.getClass().getFields()) {
            values.add(field.getName() + " = " + field.get(vars));
        }
        return String.join("\n", values);
    }

    private String tick(int count) {
        for (int i = 0; i < count; i++) {
            level.gameTime++;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        return "game time " + level.gameTime + ", CursedEnegry " + vars.CursedEnegry;
    }

    private String hit(String[] args) {
        float amount = Float.parseFloat(args[0]);
        Entity by = switch (args[2]) {
            case "player" -> player;
            case "projectile" -> new Projectile(ARROW, level, player);
            case "summon" -> summon;
            default -> null;
        };
        LivingHurtEvent event = new LivingHurtEvent(mob, new DamageSource(args[1], by, by), amount);
        MinecraftForge.EVENT_BUS.post(event);
        return "hurt " + amount + " -> " + event.getAmount();
    }

    private String summon(boolean owned) {
        summon = new Summon(level, owned ? player.m_20148_() : null);
        summon.m_6034_(1.0, 0.0, 0.0);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(summon, level));
        return (owned ? "owned" : "ownerless") + " summon joined";
    }

    private String despawn() {
        if (summon == null) {
            return "no summon";
        }
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(summon, level));
        summon = null;
        return "summon left";
    }

    private static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    private static List<GuiGraphics.Drawn> drawn() {
        GuiGraphics graphics = new GuiGraphics();
        screen().m_88315_(graphics, 0, 0, 0.0F);
        return graphics.drawn;
    }

    private String screenText() {
        if (screen() == null) {
            return "no screen";
        }
        List<String> lines = new ArrayList<>();
        for (GuiGraphics.Drawn d : drawn()) {
            lines.add(d.kind().equals("text")
                    ? String.format("%d,%d \"%s\"", d.x(), d.y(), d.text())
                    : String.format("%d,%d %s [%s] %dx%d", d.x(), d.y(), d.kind(), d.text(), d.width(), d.height()));
        }
        return String.join("\n", lines);
    }

    private String click(String target) {
        if (screen() == null) {
            return "no screen";
        }
        String[] xy = target.split(" ");
        if (xy.length == 2 && xy[0].matches("\\d+") && xy[1].matches("\\d+")) {
            return clickAt(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        }
        // Widgets before texts, so that a technique button wins over the same name drawn as text
        return drawn().stream().filter(d -> d.text().equals(target))
                .min(Comparator.comparing(d -> d.kind().equals("text")))
                .map(d -> clickAt(d.x() + d.width() / 2, d.y() + d.height() / 2))
                .orElse("nothing shows " + target);
    }

    private static String clickAt(int x, int y) {
        boolean taken = screen().m_6375_(x, y, 0);
        return "clicked " + x + "," + y + (taken ? "" : " (nothing there)");
    }

    private static String withScreen(Consumer<Screen> action, String answer) {
        if (screen() == null) {
            return "no screen";
        }
        action.accept(screen());
        return answer;
    }

    // A Cursed Fate shikigami: owned by the player that summoned it, or by nobody
    public static final class Summon extends LivingEntity implements OwnableEntity {
        private final UUID ownerId;

        public Summon(Level level, UUID ownerId) {
            super(DIVINE_DOG, level);
            this.ownerId = ownerId;
        }

        @Override
        public UUID m_21805_() {
            return ownerId;
        }

        @Override
        public LivingEntity m_269323_() {
            return ownerId == null ? null : m_9236_().m_46003_(ownerId);
        }
    }
}
