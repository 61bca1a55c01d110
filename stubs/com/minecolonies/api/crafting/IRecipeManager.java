// Stand-in for MineColonies' IRecipeManager: every known recipe storage by token; equal storages share a token.
package com.minecolonies.api.crafting;

import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.Map;

public interface IRecipeManager {
    Map<IToken<?>, IRecipeStorage> getRecipes();

    IRecipeStorage getRecipe(IToken<?> token);

    IToken<?> checkOrAddRecipe(IRecipeStorage storage);
}
