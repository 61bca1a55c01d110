/*
 * Declares the mod's shared settings for remote recipe-teaching prompts and residence bed
 * counting, each with a default and, for numbers, an allowed range. It builds them into SPEC,
 * which the mod constructor registers as a common config.
 */
package com.minecolonies.autorecipes;

import net.minecraftforge.common.ForgeConfigSpec;

public final class AutoRecipesConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.IntValue UNLOCK_LEVEL = BUILDER
            .comment("Minimum building level for remote recipe-teaching prompts.")
            .defineInRange("unlockLevel", 1, 1, 5);

    public static final ForgeConfigSpec.IntValue MAX_OFFERS_PER_REQUEST = BUILDER
            .comment("Maximum remote teaching prompts created from one MineColonies request.")
            .defineInRange("maxOffersPerRequest", 16, 1, 64);

    /**
     * The dotted "residence." prefix is split at the dot, so this key and the four after it are
     * stored in a residence section of the TOML file.
     */
    public static final ForgeConfigSpec.BooleanValue RESIDENCE_DYNAMIC_BED_SCAN = BUILDER
            .comment("If true, residences periodically scan their built area and count real bed head blocks.")
            .define("residence.enableDynamicBedScan", true);

    /**
     * The allowed range of 20 to 12,000 ticks spans 1 second to 10 minutes at 20 ticks per second.
     */
    public static final ForgeConfigSpec.IntValue RESIDENCE_SCAN_INTERVAL_TICKS = BUILDER
            .comment("How often a residence refreshes its real bed count. 200 ticks = 10 seconds.")
            .defineInRange("residence.scanIntervalTicks", 200, 20, 12_000);

    /**
     * The default of 262,144 blocks equals a 64×64×64 box. A building whose volume exceeds the
     * limit isn't scanned and relies on the registered bed list instead.
     */
    public static final ForgeConfigSpec.IntValue RESIDENCE_MAX_SCAN_VOLUME = BUILDER
            .comment("Maximum block volume scanned for one residence. Larger buildings use MineColonies' registered bed list.")
            .defineInRange("residence.maxScanVolume", 262_144, 1_024, 1_048_576);

    public static final ForgeConfigSpec.BooleanValue RESIDENCE_KEEP_LEVEL_MINIMUM = BUILDER
            .comment("Keep the vanilla building-level capacity as a minimum when calculating residence capacity.")
            .define("residence.keepVanillaLevelMinimum", true);

    public static final ForgeConfigSpec.BooleanValue RESIDENCE_LOG_CAPACITY_CHANGES = BUILDER
            .comment("Log a low-frequency line when a residence bed capacity changes.")
            .define("residence.logCapacityChanges", true);

    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private AutoRecipesConfig() {
    }
}
