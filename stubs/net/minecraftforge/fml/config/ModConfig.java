// Stand-in for Forge 1.20.1's ModConfig: a registered config spec with its type and file name.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
    public enum Type { COMMON, CLIENT, SERVER }
}
