// Stand-in for Minecraft 1.20.1's EditBox: a one-line text field with typing, backspace, cursor keys and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { return value; }

    /**
     * Null becomes an empty value here, and nothing limits its length or filters it. Minecraft's
     * EditBox cuts text to its maximum length (32 by default) and leaves the value unchanged when
     * its filter rejects it.
     */
    public void m_94144_(String value) {
        this.value = value == null ? "" : value;
        this.cursor = this.value.length();
        changed();
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    /**
     * This setter and the two colour setters below ignore their argument, unlike Minecraft, where
     * they change the border and text colours that rendering uses.
     */
    public void m_94182_(boolean bordered) {
    }

    public void m_94202_(int color) {
    }

    public void m_94205_(int color) {
    }

    public void m_257771_(Component hint) { this.hint = hint; }

    public int m_94207_() { return cursor; }

    /** canConsumeInput */
    public boolean m_94204_() { return f_93624_ && m_93696_(); }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = m_5953_(mouseX, mouseY);
        m_93692_(inside);
        return inside;
    }

    @Override public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94204_() || Character.isISOControl(codePoint)) {
            return false;
        }
        value = value.substring(0, cursor) + codePoint + value.substring(cursor);
        cursor++;
        changed();
        return true;
    }

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        // Only Backspace, Left and Right are handled. There is no Delete, Home, End, selection or
        // clipboard, all of which Minecraft's EditBox supports.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    /**
     * Only the text or hint is drawn, with no border, background or cursor.
     */
    @Override public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280056_(font, value.isEmpty() && hint != null ? hint.getString() : value, m_252754_(), m_252907_(), 0xFFFFFFFF, false);
    }
}
