// Stand-in for MineColonies' ModCraftingTypes: the crafting types, registered in the crafting type registry.
package com.minecolonies.api.crafting;

import com.minecolonies.api.MinecoloniesAPIProxy;
import com.minecolonies.api.crafting.registry.CraftingType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.RegistryObject;

public final class ModCraftingTypes {
    public static final RegistryObject<CraftingType> SMALL_CRAFTING = register("smallcrafting", RecipeType.f_44107_, 2);
    public static final RegistryObject<CraftingType> LARGE_CRAFTING = register("largecrafting", RecipeType.f_44107_, 3);
    public static final RegistryObject<CraftingType> SMELTING = register("smelting", RecipeType.f_44108_, 1);
    /**
     * Brewing has no recipe type here, so findRecipes gives an empty list; MineColonies' brewing
     * type lists brewing stand mixes.
     */
    public static final RegistryObject<CraftingType> BREWING = register("brewing", null, 3);

    private ModCraftingTypes() {
    }

    private static RegistryObject<CraftingType> register(String name, RecipeType<CraftingRecipe> type, int grid) {
        CraftingType craftingType = new CraftingType(new ResourceLocation("minecolonies", name), type, grid);
        MinecoloniesAPIProxy.getInstance().getCraftingTypeRegistry().register(craftingType.getId(), craftingType);
        return new RegistryObject<>(craftingType);
    }
}
