// Stand-in for Minecraft 1.20.1's Options: the key mappings and the hidden-HUD flag.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    /** keyUse, keyAttack */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    /** keyMappings: the vanilla ones and those registered by mods. */
    public KeyMapping[] f_92059_ = {f_92095_, f_92096_};
    /** hideGui */
    public boolean f_92062_;
}
