// Stand-in for MineColonies' CraftingType: finds the vanilla recipes of one kind (small or large grid, furnace, brewing) as generic recipes.
package com.minecolonies.api.crafting.registry;

import com.minecolonies.api.crafting.GenericRecipe;
import com.minecolonies.api.crafting.IGenericRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CraftingType {
    private final ResourceLocation id;
    private final RecipeType<CraftingRecipe> recipeType;
    private final int maxGridSize;

    public CraftingType(ResourceLocation id, RecipeType<CraftingRecipe> recipeType, int maxGridSize) {
        this.id = id;
        this.recipeType = recipeType;
        this.maxGridSize = maxGridSize;
    }

    public ResourceLocation getId() { return id; }

    public List<IGenericRecipe> findRecipes(RecipeManager recipeManager, Level level) {
        List<IGenericRecipe> recipes = new ArrayList<>();
        if (recipeType == null) {
            return recipes;
        }
        for (CraftingRecipe recipe : recipeManager.m_44013_(recipeType)) {
            // Only the width is tested here; MineColonies keeps a crafting recipe only if it fits
            // the grid in both width and height.
            if (recipe.getWidth() > maxGridSize) {
                continue;
            }
            List<List<net.minecraft.world.item.ItemStack>> inputs = new ArrayList<>();
            for (Ingredient ingredient : recipe.m_7527_()) {
                inputs.add(Arrays.asList(ingredient.m_43908_()));
            }
            recipes.add(GenericRecipe.builder().withRecipeId(recipe.m_6423_()).withOutput(recipe.m_8043_(level.m_9598_()))
                .withInputs(inputs).withGridSize(recipe.getWidth()).build());
        }
        return recipes;
    }

    @Override public String toString() { return id.toString(); }
}
