package com.minecolonies.autorecipes.mixin;

import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.AbstractCrafting;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.requestsystem.resolvers.core.AbstractCraftingProductionResolver;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets recipe lookups in the crafting production resolver match outputs that differ
 * only in their {@code BlockStateTag}.
 *
 * <p>Stacks are first compared strictly. Only when at least one of the two stacks
 * carries a {@code BlockStateTag} are both compared again with that tag removed.</p>
 */
@Mixin(value = AbstractCraftingProductionResolver.class, remap = false)
public abstract class PlacementStateRecipeMatchMixin
{
    private static final String BLOCK_STATE_TAG = "BlockStateTag";

    /**
     * Looks up a fulfillable recipe whose output matches the requested stack,
     * ignoring a differing placement-state tag.
     *
     * @param module the crafting module being queried.
     * @param originalPredicate MineColonies' original stack filter, not used here.
     * @param minimumCount count passed on to the module lookup.
     * @param restrictedByLimit flag passed on to the module lookup.
     * @param requestManager the current MineColonies request manager.
     * @param building building being resolved.
     * @param requestedStack the requested item stack.
     * @param requestedCount the requested count.
     * @param minimumDiff the minimum count argument of the resolved method.
     * @param token the request token.
     * @return a recipe compatible with either the strict or relaxed match rule.
     */
    @Redirect(
        method = "attemptResolveForBuildingAndStack",
        at = @At(value = "INVOKE", target = "Lcom/minecolonies/api/colony/buildings/modules/ICraftingBuildingModule;getFirstFulfillableRecipe(Ljava/util/function/Predicate;IZ)Lcom/minecolonies/api/crafting/IRecipeStorage;"))
    private IRecipeStorage autoRecipes$findStateCompatibleFulfillableRecipe(final ICraftingBuildingModule module,
        final Predicate<ItemStack> originalPredicate,
        final int minimumCount,
        final boolean restrictedByLimit,
        final IRequestManager requestManager,
        final AbstractBuilding building,
        final ItemStack requestedStack,
        final int requestedCount,
        final int minimumDiff,
        final IToken<?> token)
    {
        // Redirect handler parameters must be the original call's receiver and arguments, followed
        // by attemptResolveForBuildingAndStack's own parameters, in that order. originalPredicate
        // is dropped and replaced by the relaxed match.
        return module.getFirstFulfillableRecipe(
            output -> autoRecipes$matchesRecipeOutput(output, requestedStack),
            minimumCount,
            restrictedByLimit);
    }

    /**
     * Looks up a recipe whose output matches the requested stack, ignoring a
     * differing placement-state tag.
     */
    @Redirect(
        method = "attemptResolveForBuildingAndStack",
        at = @At(value = "INVOKE", target = "Lcom/minecolonies/api/colony/buildings/modules/ICraftingBuildingModule;getFirstRecipe(Lnet/minecraft/world/item/ItemStack;)Lcom/minecolonies/api/crafting/IRecipeStorage;"))
    private IRecipeStorage autoRecipes$findStateCompatibleRecipe(final ICraftingBuildingModule module,
        final ItemStack requestedStack)
    {
        // The stack overload is swapped for the predicate overload. For a module that is an
        // AbstractCraftingBuildingModule, this lookup therefore also goes through
        // RecipeSelectionOptimizerMixin.
        return module.getFirstRecipe(output -> autoRecipes$matchesRecipeOutput(output, requestedStack));
    }

    /**
     * Selects a fulfillable recipe matching the stack of the crafting request being
     * resolved; other requests keep the original predicate.
     */
    @Redirect(
        method = "resolveForBuilding",
        at = @At(value = "INVOKE", target = "Lcom/minecolonies/api/colony/buildings/modules/ICraftingBuildingModule;getFirstFulfillableRecipe(Ljava/util/function/Predicate;IZ)Lcom/minecolonies/api/crafting/IRecipeStorage;"))
    private IRecipeStorage autoRecipes$resolveStateCompatibleFulfillableRecipe(final ICraftingBuildingModule module,
        final Predicate<ItemStack> originalPredicate,
        final int count,
        final boolean considerReservation,
        final IRequestManager requestManager,
        final IRequest<?> request,
        final AbstractBuilding building)
    {
        final Object requestable = request.getRequest();
        // Only crafting requestables carry a stack to match. Any other request falls through to
        // the original predicate unchanged.
        if (requestable instanceof AbstractCrafting crafting)
        {
            return module.getFirstFulfillableRecipe(
                output -> autoRecipes$matchesRecipeOutput(output, crafting.getStack()),
                count,
                considerReservation);
        }

        return module.getFirstFulfillableRecipe(originalPredicate, count, considerReservation);
    }

    /**
     * Stack sizes never affect the result on either path.
     */
    private static boolean autoRecipes$matchesRecipeOutput(final ItemStack output, final ItemStack requested)
    {
        // Strict match comes first, so a stack that already matches never reaches the tag
        // handling.
        if (ItemStackUtils.compareItemStacksIgnoreStackSize(output, requested))
        {
            return true;
        }

        // The relaxed rule never matches an empty stack.
        if (output.m_41619_() || requested.m_41619_() || (!autoRecipes$hasBlockStateTag(output) && !autoRecipes$hasBlockStateTag(requested)))
        {
            // Keep strict matching when neither stack carries a placement-state tag.
            return false;
        }

        // The tag is stripped from both sides. A tagged output can then match an untagged request,
        // and outputs differing only in that tag's value match each other. Everything else must
        // still be equal.
        final ItemStack normalizedOutput = output.m_41777_();
        final ItemStack normalizedRequested = requested.m_41777_();
        normalizedOutput.m_41749_(BLOCK_STATE_TAG);
        normalizedRequested.m_41749_(BLOCK_STATE_TAG);
        return ItemStackUtils.compareItemStacksIgnoreStackSize(normalizedOutput, normalizedRequested);
    }

    private static boolean autoRecipes$hasBlockStateTag(final ItemStack stack)
    {
        // The second call runs only when the first returns true.
        return stack.m_41782_() && stack.m_41783_().m_128441_(BLOCK_STATE_TAG);
    }
}
