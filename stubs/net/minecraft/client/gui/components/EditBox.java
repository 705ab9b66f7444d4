// Stand-in for Minecraft's EditBox: a text field that takes typed characters and Backspace while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        // Font and message are ignored here.
        super(x, y, width, height);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        m_94144_(value);
    }

    public void m_94144_(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        m_94201_();
    }

    public String m_94155_() {
        return value;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void m_94201_() {
        cursor = value.length();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return clicked(mouseX, mouseY);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Backspace here; Minecraft's EditBox also handles Delete, arrows, Home, End and
        // clipboard shortcuts.
        if (!m_93696_() || !editable || keyCode != KEY_BACKSPACE) {
            return false;
        }
        if (cursor > 0) {
            value = value.substring(0, cursor - 1) + value.substring(cursor);
            cursor--;
        }
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Takes any character; Minecraft skips ones not allowed in chat.
        if (!m_93696_() || !editable) {
            return false;
        }
        if (value.length() < maxLength) {
            value = value.substring(0, cursor) + codePoint + value.substring(cursor);
            cursor++;
        }
        return true;
    }

    @Override
    protected String text() {
        return value;
    }

    @Override
    protected String kind() {
        return m_93696_() ? "box (focused)" : "box";
    }
}
