/*
 * Keeps one cached recipe graph per colony and answers whether a chosen recipe could loop back to
 * the item it was picked to make. The graph maps each item signature to the recipes that output
 * it. It is built lazily from the colony's crafting modules on the first isCyclic call and patched
 * per module by onModuleRecipesChanged. isCyclic first checks a per-graph verdict cache, then runs
 * a bounded depth-first search from each candidate input through producing recipes toward the
 * requested output. Every edge change clears the verdicts, and invalidateFor and clear drop whole
 * graphs so the next query rebuilds them.
 */
package com.minecolonies.autorecipes.optimizer;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.autorecipes.bridge.CraftingScopeService;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public final class LightweightCycleDetector
{
    /**
     * Caps on what one colony graph indexes; once either count is reached, addEdges stops adding,
     * so searches only see recipes indexed before the cap.
     */
    private static final int MAX_INDEXED_RECIPES = 4096;
    private static final int MAX_INDEXED_EDGES = 16384;
    private static final int MAX_VISITED_PER_CHECK = 256;
    /**
     * Keyed by colonyKey, "dimension|colonyId", so colonies with equal IDs in different dimensions
     * get separate graphs.
     */
    private static final Map<String, ColonyGraph> CACHE = new HashMap<>();

    private LightweightCycleDetector()
    {
    }

    /**
     * Returns false without touching any graph when an argument is null or requestedOutput's
     * m_41619_ is true.
     */
    public static boolean isCyclic(final AbstractBuilding building, final IRecipeStorage candidate, final ItemStack requestedOutput)
    {
        if (building == null || building.getColony() == null || candidate == null || requestedOutput == null || requestedOutput.m_41619_())
        {
            return false;
        }
        return graphFor(building.getColony()).isCyclic(candidate, requestedOutput);
    }

    /**
     * Only a graph already cached is patched; with none cached, the next isCyclic builds a fresh
     * one that includes the change. The isColonyWideUsable check that buildGraph applies is not
     * applied here.
     */
    public static void onModuleRecipesChanged(final IColony colony, final AbstractCraftingBuildingModule module)
    {
        if (colony == null || module == null)
        {
            return;
        }
        final ColonyGraph graph = CACHE.get(colonyKey(colony));
        if (graph != null)
        {
            graph.refreshModule(module);
        }
    }

    public static void invalidateFor(final IColony colony)
    {
        if (colony != null)
        {
            CACHE.remove(colonyKey(colony));
        }
    }

    public static void clear()
    {
        CACHE.clear();
    }

    private static ColonyGraph graphFor(final IColony colony)
    {
        return CACHE.computeIfAbsent(colonyKey(colony), ignored -> buildGraph(colony));
    }

    private static ColonyGraph buildGraph(final IColony colony)
    {
        final ColonyGraph graph = new ColonyGraph();
        // Only AbstractCraftingBuildingModule instances that CraftingScopeService marks
        // colony-wide usable are indexed, and none at all while the world's f_46443_ is true; an
        // empty graph still reports a cycle when an input equals the target.
        for (final IBuilding building : colony.getServerBuildingManager().getBuildings().values())
        {
            for (final ICraftingBuildingModule rawModule : building.getModulesByType(ICraftingBuildingModule.class))
            {
                if (rawModule instanceof final AbstractCraftingBuildingModule module
                    && !colony.getWorld().f_46443_ && CraftingScopeService.isColonyWideUsable(building, module))
                {
                    graph.refreshModule(module);
                }
            }
        }
        return graph;
    }

    private static String colonyKey(final IColony colony)
    {
        return colony.getDimension().m_135782_() + "|" + colony.getID();
    }

    /**
     * Graph nodes are stack signatures, so stacks with equal signatures are one node.
     */
    private static String key(final ItemStack stack)
    {
        return RemoteTeachingService.stackSignature(stack);
    }

    /**
     * Skips null inputs and stacks whose m_41619_ is true. The one immutable list returned is
     * shared by every OutputEdge of the recipe, which removeEdges relies on when it matches by
     * reference.
     */
    private static List<String> inputKeys(final IRecipeStorage storage)
    {
        final List<String> inputs = new ArrayList<>();
        for (final ItemStorage input : storage.getCleanedInput())
        {
            if (input != null && !input.getItemStack().m_41619_())
            {
                inputs.add(key(input.getItemStack()));
            }
        }
        return List.copyOf(inputs);
    }

    /**
     * recipesByOutput drives the search, moduleEdges remembers each module's contribution so it
     * can be withdrawn, and decisions caches verdicts keyed by "token|target" until the next edge
     * change.
     */
    private static final class ColonyGraph
    {
        private final Map<String, List<RecipeEdge>> recipesByOutput = new HashMap<>();
        private final Map<AbstractCraftingBuildingModule, ModuleEdges> moduleEdges = new HashMap<>();
        private final Map<String, Boolean> decisions = new HashMap<>();
        private int recipeCount;
        private int edgeCount;

        /**
         * The fingerprint covers tokens, their order and disabled flags, but not the recipe
         * contents behind a token, so equal fingerprints skip the rebuild.
         */
        private void refreshModule(final AbstractCraftingBuildingModule module)
        {
            final ModuleEdges oldEdges = moduleEdges.get(module);
            final ModuleEdges newEdges = ModuleEdges.fromModule(module);
            if (oldEdges != null && oldEdges.fingerprint().equals(newEdges.fingerprint()))
            {
                return;
            }

            // Old edges leave before new ones go in, or a re-taught recipe would be indexed and
            // counted twice.
            if (oldEdges != null)
            {
                removeEdges(oldEdges);
            }
            addEdges(newEdges);
            moduleEdges.put(module, newEdges);
        }

        private void removeEdges(final ModuleEdges edges)
        {
            for (final ModuleEdges.OutputEdge edge : edges.edges())
            {
                final List<RecipeEdge> producers = recipesByOutput.get(edge.output());
                if (producers == null)
                {
                    continue;
                }
                // Removal matches on token and on this module's shared input list, so every edge
                // of that recipe under this output goes at once, while another module teaching the
                // same recipe keeps its own. The counters drop by what addEdges counted for them.
                final int before = producers.size();
                producers.removeIf(existing -> existing.token().equals(edge.token()) && existing.inputs() == edge.inputs());
                final int removed = before - producers.size();
                recipeCount -= removed;
                edgeCount -= removed * edge.inputs().size();
                if (producers.isEmpty())
                {
                    recipesByOutput.remove(edge.output());
                }
            }
            if (recipeCount < 0)
            {
                recipeCount = 0;
            }
            if (edgeCount < 0)
            {
                edgeCount = 0;
            }
            decisions.clear();
        }

        private void addEdges(final ModuleEdges edges)
        {
            for (final ModuleEdges.OutputEdge edge : edges.edges())
            {
                // Checked before each edge, so a module can be indexed in part while moduleEdges
                // still records all of its edges.
                if (recipeCount >= MAX_INDEXED_RECIPES || edgeCount >= MAX_INDEXED_EDGES)
                {
                    return;
                }
                recipesByOutput.computeIfAbsent(edge.output(), ignored -> new ArrayList<>())
                    .add(new RecipeEdge(edge.token(), edge.inputs()));
                // Each output edge counts as a recipe and adds its inputs again, so a recipe with
                // one alternate output counts twice; removeEdges subtracts the same way.
                edgeCount += edge.inputs().size();
                recipeCount++;
            }
            decisions.clear();
        }

        private boolean isCyclic(final IRecipeStorage candidate, final ItemStack requestedOutput)
        {
            final String target = LightweightCycleDetector.key(requestedOutput);
            final String decisionKey = candidate.getToken() + "|" + target;
            final Boolean cached = decisions.get(decisionKey);
            if (cached != null)
            {
                return cached;
            }

            boolean cyclic = false;
            // Example: a candidate making planks from logs is cyclic when an indexed recipe makes
            // logs from planks, because reaches goes from logs to that recipe's input planks,
            // which equals the target.
            for (final ItemStorage input : candidate.getCleanedInput())
            {
                if (input == null || input.getItemStack().m_41619_())
                {
                    continue;
                }
                final String inputKey = LightweightCycleDetector.key(input.getItemStack());
                // Each input gets its own path set and visit budget.
                if (inputKey.equals(target) || reaches(inputKey, target, 0, new HashSet<>(), new int[] {0}))
                {
                    cyclic = true;
                    break;
                }
            }
            decisions.put(decisionKey, cyclic);
            return cyclic;
        }

        // Depth-first search through producing recipes, bounded by chain depth and total visited nodes.
        private boolean reaches(
            final String current,
            final String target,
            final int depth,
            final Set<String> path,
            final int[] visited)
        {
            // The target test comes before the bounds, so the target is still found at the depth
            // limit; with the default 6, inputs start at depth 0 and only equality is checked at
            // depth 6.
            if (current.equals(target))
            {
                return true;
            }
            // The depth test short-circuits first, so nodes at the limit cost no budget.
            // visited[0]++ compares before incrementing, so counts 0 to 255 pass and the 257th
            // node fails. A node already on path would be a loop that misses the target, so it is
            // cut off.
            if (depth >= RecipeOptimizerConfig.MAX_CHAIN_DEPTH.get() || visited[0]++ >= MAX_VISITED_PER_CHECK || !path.add(current))
            {
                return false;
            }

            for (final RecipeEdge recipeEdge : recipesByOutput.getOrDefault(current, List.of()))
            {
                for (final String input : recipeEdge.inputs())
                {
                    if (reaches(input, target, depth + 1, path, visited))
                    {
                        path.remove(current);
                        return true;
                    }
                }
            }
            // Unwound on every exit so the node can be explored again from another branch; the
            // shared budget bounds that rework.
            path.remove(current);
            return false;
        }
    }

    private record RecipeEdge(IToken<?> token, List<String> inputs)
    {
    }

    private record ModuleEdges(String fingerprint, List<ModuleEdges.OutputEdge> edges, int recipeCount, int edgeCount)
    {
        private static ModuleEdges fromModule(final AbstractCraftingBuildingModule module)
        {
            final List<OutputEdge> edges = new ArrayList<>();
            int recipeCount = 0;
            int edgeCount = 0;
            for (final IToken<?> token : module.getRecipes())
            {
                // Disabled tokens add no edges. Tokens the recipe manager cannot resolve, or whose
                // primary output's m_41619_ is true, are skipped too.
                if (module.isDisabled(token))
                {
                    continue;
                }
                final IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipe(token);
                if (storage == null || storage.getPrimaryOutput().m_41619_())
                {
                    continue;
                }
                final List<String> inputs = LightweightCycleDetector.inputKeys(storage);
                edgeCount += inputs.size();
                recipeCount++;
                edges.add(new OutputEdge(token, LightweightCycleDetector.key(storage.getPrimaryOutput()), inputs));
                // Alternate outputs become edges with the primary's token and inputs list, so the
                // recipe counts as a producer of each of them.
                for (final ItemStack alternate : storage.getAlternateOutputs())
                {
                    if (!alternate.m_41619_())
                    {
                        edges.add(new OutputEdge(token, LightweightCycleDetector.key(alternate), inputs));
                    }
                }
            }
            return new ModuleEdges(fingerprintOf(module), List.copyOf(edges), recipeCount, edgeCount);
        }

        private record OutputEdge(IToken<?> token, String output, List<String> inputs)
        {
        }
    }

    /**
     * Token strings are joined in list order, each followed by '|', or by '-' when disabled. Tokens
     * A and B give "A|B|", so a reorder, like a toggle, also counts as a change.
     */
    private static String fingerprintOf(final AbstractCraftingBuildingModule module)
    {
        final List<IToken<?>> recipes = module.getRecipes();
        final StringBuilder builder = new StringBuilder(recipes.size() * 24);
        for (final IToken<?> token : recipes)
        {
            builder.append(token).append(module.isDisabled(token) ? '-' : '|');
        }
        return builder.toString();
    }
}
