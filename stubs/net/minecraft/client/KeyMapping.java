// Stand-in for Minecraft 1.20.1's KeyMapping: a named key binding with its pending clicks and down state.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final InputConstants.Key key;
    private final String category;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
        this.category = category;
        ALL.add(this);
    }

    /** click: a press of key counts once for each mapping bound to it. */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.clickCount++;
            }
        }
    }

    /** set: marks the mappings of key down or up. */
    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.down = down;
            }
        }
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** isDown */
    public boolean m_90857_() { return down; }

    public String m_90860_() { return name; }

    /** same: bound to the same key. */
    public boolean m_90850_(KeyMapping other) { return key.equals(other.key); }

    /** getTranslatedKeyMessage: the key's letter. */
    public Component m_90863_() {
        return Component.m_237113_(key.type() == InputConstants.Type.KEYSYM && key.value() >= 32 && key.value() < 127
            ? String.valueOf((char) key.value()) : "key." + key.value());
    }

    /** Forge's isActiveAndMatches */
    public boolean isActiveAndMatches(InputConstants.Key key) { return this.key.equals(key); }
}
