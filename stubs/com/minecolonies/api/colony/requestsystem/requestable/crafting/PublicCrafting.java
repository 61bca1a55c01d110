// Stand-in for MineColonies' PublicCrafting: a crafting request any public crafter may take.
package com.minecolonies.api.colony.requestsystem.requestable.crafting;

import com.minecolonies.api.colony.requestsystem.token.IToken;

import net.minecraft.world.item.ItemStack;

public class PublicCrafting extends AbstractCrafting {
    public PublicCrafting(ItemStack stack, int count, int minCount, IToken<?> recipeID) {
        super(stack, count, minCount, recipeID);
    }
}
