// Stand-in for Domum Ornamentum's ModRecipeTypes: the architects cutter recipe type.
package com.ldtteam.domumornamentum.recipe;

import com.ldtteam.domumornamentum.recipe.architectscutter.ArchitectsCutterRecipe;

import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.RegistryObject;

public final class ModRecipeTypes {
    /**
     * Here the recipe type is built and held at once, whereas in Forge a RegistryObject is filled
     * by registration, and its get() throws until that has happened.
     */
    public static final RegistryObject<RecipeType<ArchitectsCutterRecipe>> ARCHITECTS_CUTTER =
        new RegistryObject<>(new RecipeType<>("domum_ornamentum:architects_cutter"));

    private ModRecipeTypes() {
    }
}
