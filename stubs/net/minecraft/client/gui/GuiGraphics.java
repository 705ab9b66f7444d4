// Stand-in for Minecraft's GuiGraphics: records the texts and widgets drawn, with their positions, instead of painting.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public final List<Drawn> drawn = new ArrayList<>();

    /**
     * Fills are dropped; Minecraft paints them.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colourFrom, int colourTo) {
    }

    public int m_280056_(Font font, String text, int x, int y, int colour, boolean dropShadow) {
        drawn.add(new Drawn("text", text, x, y, font.m_92895_(text), 8));
        return x + font.m_92895_(text);
    }

    public record Drawn(String kind, String text, int x, int y, int width, int height) {
    }
}
