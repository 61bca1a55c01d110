/*
 * Defines two per-player options and builds them into SPEC: a flag that filters equipment outputs
 * in the normal recipe terminal, and an ordered list of pinned building keys that the two helpers
 * read and write.
 */
package com.minecolonies.autorecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-local preferences, registered as a client config. */
public final class AutoRecipesClientConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.BooleanValue VANILLA_EQUIPMENT_ONLY = BUILDER
        .comment("When enabled, the normal recipe terminal hides non-Minecraft equipment, weapon, and tool outputs.")
        .define("vanillaEquipmentOnly", false);

    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> PINNED_BUILDINGS = BUILDER
        .comment("Remote terminal huts pinned by the local player, in display order.")
        .defineListAllowEmpty("pinnedBuildings", List::of,
            value -> value instanceof String);

    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private AutoRecipesClientConfig() {
    }

    /**
     * Returns a fresh mutable list in stored order, dropping null and blank entries. A hand-edited
     * entry such as "" or "  " therefore never reaches callers.
     */
    public static List<String> pinnedBuildingKeys() {
        List<String> keys = new ArrayList<>();
        for (String key : PINNED_BUILDINGS.get()) {
            if (key != null && !key.isBlank()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Stores an immutable copy, so later edits to the caller's list don't change the config value.
     * List.copyOf throws if keys or any of its elements is null.
     */
    public static void setPinnedBuildingKeys(List<String> keys) {
        PINNED_BUILDINGS.set(List.copyOf(keys));
    }
}
