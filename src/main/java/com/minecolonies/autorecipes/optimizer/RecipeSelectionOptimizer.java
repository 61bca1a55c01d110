/*
 * Wraps the building's own recipe choice and replaces it when the cycle filter finds that it could
 * loop back to the requested output. selectRecipe caches a short-lived decision per colony,
 * building and output signature. It asks LightweightCycleDetector about the given selection. If
 * that selection is cyclic, it gathers the enabled recipes that match the stack predicate and
 * takes the first non-cyclic one, or, with the vanilla preference on, the lowest-scoring one.
 * Without a replacement the original selection stands, and invalidateFor drops a colony's cached
 * decisions.
 */
package com.minecolonies.autorecipes.optimizer;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.MultiOutputRecipe;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class RecipeSelectionOptimizer
{
    /**
     * A decision made at tick 100 is reused through tick 120 and recomputed at 121.
     */
    private static final long DECISION_TTL_TICKS = 20L;
    private static final int DECISION_CACHE_LIMIT = 2048;
    private static final Map<String, Decision> DECISION_CACHE = new HashMap<>();

    private RecipeSelectionOptimizer()
    {
    }

    public static void invalidateFor(final IColony colony)
    {
        if (colony == null)
        {
            return;
        }
        // Same prefix that decisionKey builds; the trailing '|' keeps colony 1 from also clearing
        // colony 12.
        final String prefix = colony.getDimension().m_135782_() + "|" + colony.getID() + "|";
        DECISION_CACHE.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public static IRecipeStorage selectRecipe(
        final AbstractBuilding building,
        final List<IToken<?>> recipes,
        final List<IToken<?>> disabledRecipes,
        final Predicate<ItemStack> stackPredicate,
        @Nullable final IRecipeStorage vanillaSelection)
    {
        // Without a colony, or without a selection whose primary output's m_41619_ is false, the
        // given selection passes through untouched and nothing is cached.
        if (building == null || building.getColony() == null)
        {
            return vanillaSelection;
        }

        final ItemStack requestedOutput = vanillaSelection == null || vanillaSelection.getPrimaryOutput().m_41619_()
            ? null
            : vanillaSelection.getPrimaryOutput();
        if (requestedOutput == null || requestedOutput.m_41619_())
        {
            return vanillaSelection;
        }

        final long now = building.getColony().getWorld().m_46467_();
        // The key holds neither the recipe lists nor the predicate, so within the TTL the same
        // building and output get the cached storage whatever lists are passed.
        final String decisionKey = decisionKey(building, requestedOutput);
        final Decision cached = DECISION_CACHE.get(decisionKey);
        if (cached != null && now - cached.createdTick() <= DECISION_TTL_TICKS)
        {
            return cached.storage();
        }

        IRecipeStorage result = vanillaSelection;
        // Only the given selection is checked; an acyclic one is kept and cached, and no
        // alternatives are examined.
        if (RecipeOptimizerConfig.ENABLE_HIGH_RISK_CYCLE_FILTER.get()
            && LightweightCycleDetector.isCyclic(building, vanillaSelection, requestedOutput))
        {
            final IRecipeStorage safe = RecipeOptimizerConfig.PRIORITIZE_VANILLA_INGREDIENTS.get()
                ? applyVanillaPreference(
                    building,
                    recipes,
                    disabledRecipes,
                    stackPredicate,
                    requestedOutput,
                    vanillaSelection)
                : firstSafeCandidate(building, recipes, disabledRecipes, stackPredicate, requestedOutput);
            if (safe != null)
            {
                result = safe;
            }
        }

        DECISION_CACHE.put(decisionKey, new Decision(now, result));
        // Pruning removes only expired entries, so the map can stay above the limit while every
        // entry is fresh.
        if (DECISION_CACHE.size() > DECISION_CACHE_LIMIT)
        {
            DECISION_CACHE.entrySet().removeIf(entry -> now - entry.getValue().createdTick() > DECISION_TTL_TICKS);
        }
        return result;
    }

    private static IRecipeStorage applyVanillaPreference(
        final AbstractBuilding building,
        final List<IToken<?>> recipes,
        final List<IToken<?>> disabledRecipes,
        final Predicate<ItemStack> stackPredicate,
        final ItemStack requestedOutput,
        @Nullable final IRecipeStorage fallback)
    {
        IRecipeStorage best = null;
        for (final IRecipeStorage candidate : collectLocalCandidates(building, recipes, disabledRecipes, stackPredicate))
        {
            if (LightweightCycleDetector.isCyclic(building, candidate, requestedOutput))
            {
                continue;
            }
            // Fewest non-vanilla ingredients wins; on a tie the original selection is kept.
            if (best == null
                || nonVanillaIngredientCount(candidate) < nonVanillaIngredientCount(best)
                || nonVanillaIngredientCount(candidate) == nonVanillaIngredientCount(best) && candidate == fallback)
            {
                best = candidate;
            }
        }
        // If every candidate is cyclic the fallback comes back, which selectRecipe would keep
        // anyway.
        return best == null ? fallback : best;
    }

    /**
     * Returns the first non-cyclic candidate in the order of recipes, or null when all are cyclic.
     */
    private static IRecipeStorage firstSafeCandidate(
        final AbstractBuilding building,
        final List<IToken<?>> recipes,
        final List<IToken<?>> disabledRecipes,
        final Predicate<ItemStack> stackPredicate,
        final ItemStack requestedOutput)
    {
        for (final IRecipeStorage candidate : collectLocalCandidates(building, recipes, disabledRecipes, stackPredicate))
        {
            if (!LightweightCycleDetector.isCyclic(building, candidate, requestedOutput))
            {
                return candidate;
            }
        }
        return null;
    }

    private static int nonVanillaIngredientCount(final IRecipeStorage storage)
    {
        if (storage == null)
        {
            return 0;
        }
        // A set, so an item used in several input slots counts once: two stacks of one modded item
        // plus any "minecraft" items score one penalty.
        final Set<ResourceLocation> nonVanilla = new HashSet<>();
        for (final ItemStorage input : storage.getCleanedInput())
        {
            final ItemStack stack = input.getItemStack();
            final ResourceLocation key = stack.m_41619_()
                ? null
                : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (key != null && !"minecraft".equals(key.m_135827_()))
            {
                nonVanilla.add(key);
            }
        }
        final int penalty = Math.min(60, RecipeOptimizerConfig.VANILLA_INGREDIENT_PENALTY.get());
        return saturatedMultiply(nonVanilla.size(), penalty);
    }

    private static int saturatedMultiply(final int left, final int right)
    {
        if (left == 0 || right == 0)
        {
            return 0;
        }
        // Clamps to Integer.MAX_VALUE instead of wrapping to a negative score.
        return left > Integer.MAX_VALUE / right ? Integer.MAX_VALUE : left * right;
    }

    private static List<IRecipeStorage> collectLocalCandidates(
        final AbstractBuilding building,
        final List<IToken<?>> recipes,
        final List<IToken<?>> disabledRecipes,
        final Predicate<ItemStack> stackPredicate)
    {
        final List<IRecipeStorage> candidates = new ArrayList<>();
        for (final IToken<?> token : recipes)
        {
            // Matched by token equality; the order of recipes is kept, and firstSafeCandidate
            // depends on it.
            if (disabledRecipes.contains(token))
            {
                continue;
            }
            final IRecipeStorage raw = IColonyManager.getInstance().getRecipeManager().getRecipe(token);
            final IRecipeStorage selected = selectStorageForPredicate(raw, stackPredicate);
            if (selected != null && !selected.getPrimaryOutput().m_41619_())
            {
                candidates.add(selected);
            }
        }
        return candidates;
    }

    @Nullable
    private static IRecipeStorage selectStorageForPredicate(
        @Nullable final IRecipeStorage storage,
        final Predicate<ItemStack> predicate)
    {
        if (storage == null)
        {
            return null;
        }
        // A matching primary keeps the storage whole. If only an alternate matches, a
        // MultiOutputRecipe is narrowed by getClassicForMultiOutput and any other type is returned
        // as is. No match yields null.
        if (predicate.test(storage.getPrimaryOutput()))
        {
            return storage;
        }
        if (storage.getAlternateOutputs().stream().noneMatch(predicate))
        {
            return null;
        }
        return storage.getRecipeType() instanceof MultiOutputRecipe
            ? storage.getClassicForMultiOutput(predicate)
            : storage;
    }

    private static String decisionKey(final AbstractBuilding building, final ItemStack output)
    {
        // Starts with the "dimension|colonyId|" prefix that invalidateFor removes by, then the
        // building ID's m_121878_ value and the output's stack signature.
        return building.getColony().getDimension().m_135782_()
            + "|" + building.getColony().getID()
            + "|" + building.getID().m_121878_()
            + "|" + RemoteTeachingService.stackSignature(output);
    }

    private record Decision(long createdTick, @Nullable IRecipeStorage storage)
    {
    }
}
