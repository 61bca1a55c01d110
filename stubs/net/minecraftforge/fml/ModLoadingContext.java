// Stand-in for Forge 1.20.1's ModLoadingContext: records the configs the mod being constructed registers.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Registering only records the config in a list; unlike Forge, no file is ever loaded, so values
 * keep their defaults.
 */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    public final List<ModConfig> configs = new ArrayList<>();
    private String activeModId = "minecraft";

    public static ModLoadingContext get() { return INSTANCE; }

    public void setActiveModId(String modId) { this.activeModId = modId; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        registerConfig(type, spec, activeModId + "-" + type.name().toLowerCase() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        for (ModConfig config : configs) {
            if (config.fileName().equals(fileName)) {
                throw new IllegalStateException("Config file " + fileName + " is registered twice");
            }
        }
        configs.add(new ModConfig(type, spec, activeModId, fileName));
    }
}
