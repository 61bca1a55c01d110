// Stand-in for Minecraft 1.20.1's InputConstants: key types and keys.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type type, int value) {
    }

    /** getKey: the keyboard key of a key code. */
    public static Key m_84827_(int keyCode, int scanCode) { return new Key(Type.KEYSYM, keyCode); }
}
