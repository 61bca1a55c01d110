// Stand-in for MineColonies' ModRecipeTypes: the recipe type ids.
package com.minecolonies.api.crafting;

import net.minecraft.resources.ResourceLocation;

public final class ModRecipeTypes {
    public static final ResourceLocation CLASSIC_ID = new ResourceLocation("minecolonies", "classic");
    public static final ResourceLocation MULTI_OUTPUT_ID = new ResourceLocation("minecolonies", "multi-output");

    private ModRecipeTypes() {
    }
}
