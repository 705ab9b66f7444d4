// Stand-in for Minecraft's client: the open screen, its font, and the player it plays in the integrated game.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font f_91062_ = new Font();
    public Screen f_91080_;
    public ServerPlayer player;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = screen;
        if (old != null) {
            old.m_7861_();
        }
        if (screen != null) {
            // Fixed 960x540, not the scaled window size.
            screen.m_6575_(this, 960, 540);
        }
    }
}
