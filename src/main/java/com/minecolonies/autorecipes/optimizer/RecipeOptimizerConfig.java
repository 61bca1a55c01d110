/*
 * Defines the Forge config spec for the recipe flow optimizer: a cycle filter switch, its search
 * depth, and an opt-in ranking that penalises non-Minecraft ingredients. All four values sit under
 * the "recipe_flow_optimizer" section and are built into SPEC once, in the static block.
 */
package com.minecolonies.autorecipes.optimizer;

import net.minecraftforge.common.ForgeConfigSpec;

public final class RecipeOptimizerConfig
{
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLE_HIGH_RISK_CYCLE_FILTER;
    public static final ForgeConfigSpec.IntValue MAX_CHAIN_DEPTH;
    public static final ForgeConfigSpec.BooleanValue PRIORITIZE_VANILLA_INGREDIENTS;
    public static final ForgeConfigSpec.IntValue VANILLA_INGREDIENT_PENALTY;

    static
    {
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("recipe_flow_optimizer");

        ENABLE_HIGH_RISK_CYCLE_FILTER = builder
            .comment("Rejects learned recipe chains which return to their requested output.")
            .define("enableHighRiskCycleFilter", true);

        // Read by LightweightCycleDetector.reaches at each step, so chains are followed from 2 to
        // 12 recipes deep, 6 by default.
        MAX_CHAIN_DEPTH = builder
            .comment("Maximum learned-recipe depth inspected by the bounded cycle detector.")
            .defineInRange("maxChainDepth", 6, 2, 12);

        PRIORITIZE_VANILLA_INGREDIENTS = builder
            .comment("When several recipes can make the same output, prefer the one consuming the fewest non-Minecraft ingredients. Off by default to match the verified 2.0 production behaviour.")
            .define("prioritizeVanillaIngredients", false);

        // Multiplied by the count of distinct non-Minecraft ingredients; at 60, a recipe using two
        // such items scores 120.
        VANILLA_INGREDIENT_PENALTY = builder
            .comment("Weight for each distinct non-Minecraft ingredient when ranking vanilla-preferring recipes.")
            .defineInRange("vanillaIngredientPenalty", 60, 1, 60);

        builder.pop();
        SPEC = builder.build();
    }

    private RecipeOptimizerConfig()
    {
    }
}
