// Stand-in for MineColonies' RecipeAnalyzer: the vanilla recipes of every crafting type.
package com.minecolonies.core.colony.crafting;

import com.minecolonies.api.MinecoloniesAPIProxy;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.registry.CraftingType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public final class RecipeAnalyzer {
    private RecipeAnalyzer() {
    }

    public static Map<CraftingType, List<IGenericRecipe>> buildVanillaRecipesMap(RecipeManager recipeManager, Level level) {
        Map<CraftingType, List<IGenericRecipe>> recipes = new LinkedHashMap<>();
        for (CraftingType type : MinecoloniesAPIProxy.getInstance().getCraftingTypeRegistry().getValues()) {
            recipes.put(type, type.findRecipes(recipeManager, level));
        }
        return recipes;
    }
}
