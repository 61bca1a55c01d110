/*
 * Caches, for each colony keyed by dimension and colony id, a snapshot of requested item outputs
 * that no colony-wide crafting module already produces, each paired with the best module to teach
 * it. A caller gets a SnapshotBuildJob from createBuildJob, drives it with advanceUntil over
 * several ticks, then hands it to completeBuild, which stores the result. A per-key generation
 * counter raised by markDirty makes stored snapshots stale and cancels jobs still running. Recipe
 * indexes built from a RecipeManager are kept in static fields and reused by later jobs while that
 * same manager instance is in use.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.MinecoloniesAPIProxy;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.autorecipes.ColonyRequestCollector;
import com.minecolonies.autorecipes.NormalRecipePolicy;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.autorecipes.bridge.CraftingScopeService;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;

public final class TerminalTeachingSnapshotCache {
    /**
     * A snapshot expires once the world's m_46467_ value exceeds its createdAtTick by more than
     * this. Created at 1000, it is still valid at 1600 and expired at 1601.
     */
    private static final long MAX_SNAPSHOT_AGE_TICKS = 600L;
    /**
     * Latest finished snapshot per colony key. Only completeBuild writes here, and only clear
     * removes entries.
     */
    private static final Map<SnapshotKey, ColonyTeachingSnapshot> SNAPSHOTS = new HashMap<>();
    /**
     * Generation counter per colony key. Keys never marked dirty read as 0, so snapshots and jobs
     * stamped with 0 match until the first markDirty.
     */
    private static final Map<SnapshotKey, Long> GENERATIONS = new HashMap<>();
    /**
     * The RecipeManager instance the two indexes below were built from. hasCachedRecipes compares
     * by reference, so a new manager instance forces a rebuild.
     */
    private static RecipeManager cachedRecipeManager;
    private static Map<CraftingType, List<IGenericRecipe>> cachedVanillaRecipes;
    /**
     * Maps each output item to every recipe that lists it as its primary output or as one of its
     * multi outputs.
     */
    private static Map<Item, List<RecipeReference>> cachedRecipesByOutput;

    private TerminalTeachingSnapshotCache() {
    }

    /**
     * The first call for a key stores 1 and later calls add 1. After that, needsRebuild reports
     * true, getReusableSnapshot returns null, running jobs for the key cancel on their next step,
     * and completeBuild rejects them. A null colony is ignored.
     */
    public static void markDirty(final IColony colony) {
        final SnapshotKey key = keyFor(colony);
        if (key != null) {
            GENERATIONS.merge(key, 1L, Long::sum);
        }
    }

    /**
     * A rebuild is needed when there is no snapshot, its generation is behind the counter, or it
     * has expired. A null colony yields false, so no job is started for it.
     */
    static boolean needsRebuild(final IColony colony) {
        final SnapshotKey key = keyFor(colony);
        if (key == null) {
            return false;
        }

        final ColonyTeachingSnapshot snapshot = SNAPSHOTS.get(key);
        return snapshot == null || snapshot.generation() != generationFor(key) || isExpired(snapshot, colony);
    }

    /**
     * Returns the stored snapshot even when it is stale or expired, unlike getReusableSnapshot.
     */
    static ColonyTeachingSnapshot getLastSnapshot(final IColony colony) {
        final SnapshotKey key = keyFor(colony);
        return key == null ? null : SNAPSHOTS.get(key);
    }

    /**
     * For a non-null colony this is the exact opposite of needsRebuild: the snapshot when it is
     * current, otherwise null.
     */
    static ColonyTeachingSnapshot getReusableSnapshot(final IColony colony) {
        final SnapshotKey key = keyFor(colony);
        if (key == null) {
            return null;
        }

        final ColonyTeachingSnapshot snapshot = SNAPSHOTS.get(key);
        return snapshot != null && snapshot.generation() == generationFor(key) && !isExpired(snapshot, colony) ? snapshot : null;
    }

    /**
     * Also resets every generation counter to 0 and drops the recipe indexes, so the next job
     * reads the recipe manager afresh.
     */
    static void clear() {
        SNAPSHOTS.clear();
        GENERATIONS.clear();
        cachedRecipeManager = null;
        cachedVanillaRecipes = null;
        cachedRecipesByOutput = null;
    }

    /**
     * True as soon as one opportunity has a candidate under the chosen filter that the player has
     * not dismissed for that building position and requested output. A null player, colony or
     * snapshot gives false.
     */
    static boolean hasTeachableRecipes(
        final ServerPlayer player,
        final IColony colony,
        final ColonyTeachingSnapshot snapshot,
        final boolean vanillaEquipmentOnly
    ) {
        if (player == null || colony == null || snapshot == null) {
            return false;
        }

        for (final TeachingOpportunity opportunity : snapshot.opportunities()) {
            // With no normal candidate for this filter, candidateFor falls back to the custom one,
            // so null means the opportunity has no candidate at all.
            final CandidateReference candidate = opportunity.candidateFor(vanillaEquipmentOnly);
            if (candidate != null && !DismissTerminalRequestMessage.isDismissed(
                player,
                colony.getWorld(),
                colony.getDimension().m_135782_(),
                colony.getID(),
                candidate.buildingPos(),
                opportunity.requestedOutput()
            )) {
                return true;
            }
        }

        return false;
    }

    /**
     * The job is stamped with the key's current generation. Any markDirty after this point makes
     * the job cancel itself. A null colony gives no job.
     */
    static SnapshotBuildJob createBuildJob(final IColony colony, final IRegisteredStructureManager buildingManager) {
        final SnapshotKey key = keyFor(colony);
        return key == null ? null : new SnapshotBuildJob(colony, buildingManager, key, generationFor(key));
    }

    /**
     * Stores a result only from a finished, uncancelled job whose generation is still current, and
     * returns false otherwise. A job that began as COMPLETE because the world or a manager was
     * missing still stores an empty snapshot.
     */
    static boolean completeBuild(final SnapshotBuildJob job) {
        if (job == null || !job.isComplete() || job.isCancelled() || generationFor(job.key()) != job.generation()) {
            return false;
        }

        SNAPSHOTS.put(job.key(), job.snapshot());
        return true;
    }

    private static long generationFor(final SnapshotKey key) {
        return GENERATIONS.getOrDefault(key, 0L);
    }

    /**
     * A missing colony or world counts as expired, so such a snapshot is never reused.
     */
    private static boolean isExpired(final ColonyTeachingSnapshot snapshot, final IColony colony) {
        return colony == null
            || colony.getWorld() == null
            || colony.getWorld().m_46467_() - snapshot.createdAtTick() > MAX_SNAPSHOT_AGE_TICKS;
    }

    /**
     * SnapshotKey is a record, so a key built fresh for the same dimension and id finds the same
     * map entries.
     */
    private static SnapshotKey keyFor(final IColony colony) {
        return colony == null ? null : new SnapshotKey(colony.getDimension().m_135782_(), colony.getID());
    }

    /**
     * Both indexes must be present and built from this exact manager instance. A null manager
     * never matches.
     */
    private static boolean hasCachedRecipes(final RecipeManager recipeManager) {
        return recipeManager != null
            && recipeManager == cachedRecipeManager
            && cachedVanillaRecipes != null
            && cachedRecipesByOutput != null;
    }

    /**
     * Map.copyOf makes unmodifiable copies of the outer maps only. The recipe lists inside are
     * still the ones the building job filled.
     */
    private static void cacheRecipes(
        final RecipeManager recipeManager,
        final Map<CraftingType, List<IGenericRecipe>> vanillaRecipes,
        final Map<Item, List<RecipeReference>> recipesByOutput
    ) {
        cachedRecipeManager = recipeManager;
        cachedVanillaRecipes = Map.copyOf(vanillaRecipes);
        cachedRecipesByOutput = Map.copyOf(recipesByOutput);
    }

    /**
     * Yields an empty map, not null, when the cache was built from a different manager or does not
     * exist.
     */
    static Map<CraftingType, List<IGenericRecipe>> getCachedVanillaRecipes(final RecipeManager recipeManager) {
        return hasCachedRecipes(recipeManager) ? cachedVanillaRecipes : Map.of();
    }

    /**
     * Checks the primary output first and then each multi output, comparing with
     * sameStackDefinition. A null recipe, a null output, or an output for which m_41619_ is true
     * never matches.
     */
    private static boolean recipeOutputsMatch(final IGenericRecipe recipe, final ItemStack requestedOutput) {
        if (recipe == null || requestedOutput == null || requestedOutput.m_41619_()) {
            return false;
        }

        if (RemoteTeachingService.sameStackDefinition(recipe.getPrimaryOutput(), requestedOutput)) {
            return true;
        }

        for (final ItemStack output : recipe.getAllMultiOutputs()) {
            if (RemoteTeachingService.sameStackDefinition(output, requestedOutput)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a colony snapshot in small steps so the work can be spread over several ticks.
     */
    final static class SnapshotBuildJob {
        private final IColony colony;
        private final IRegisteredStructureManager buildingManager;
        private final SnapshotKey key;
        private final long generation;
        /**
         * Copied once at construction, so buildings added or removed later do not affect this job.
         */
        private final List<IBuilding> buildings;
        /**
         * Each building's position in the buildings list, used as a tie-breaker in
         * compareCandidates. Buildings missing from it rank last through Integer.MAX_VALUE.
         */
        private final Map<IBuilding, Integer> originalOrder = new HashMap<>();
        private final List<ModuleReference> modules = new ArrayList<>();
        private final List<ItemStack> demands = new ArrayList<>();
        /**
         * Keys are request id, "|" and stack signature. A stack repeated within one request is
         * counted once, but the same stack in different requests is counted per request.
         */
        private final Set<String> seenStacksPerRequest = new HashSet<>();
        /**
         * Signatures of outputs that colony-wide modules already know, grouped by item so a lookup
         * only scans signatures of that item.
         */
        private final Map<Item, Set<String>> knownOutputSignatures = new HashMap<>();
        /**
         * Signatures already taken up by analyzeNextDemand, so a second demand with the same
         * signature is skipped.
         */
        private final Set<String> scheduledOutputs = new HashSet<>();
        private final List<TeachingOpportunity> opportunities = new ArrayList<>();
        private final Map<CraftingType, List<IGenericRecipe>> recipeMap = new LinkedHashMap<>();
        private final Map<Item, List<RecipeReference>> recipesByOutput = new HashMap<>();

        /**
         * Each advanceUntil iteration runs one small unit of work for this phase. The index and
         * current fields below let the next call resume where the last one stopped.
         */
        private Phase phase;
        private RecipeManager recipeManager;
        private Map<CraftingType, List<IGenericRecipe>> vanillaRecipes;
        private List<CraftingType> recipeTypes = List.of();
        private List<ColonyRequestCollector.RequestNode> requestNodes = List.of();
        private List<IToken<?>> currentKnownRecipeTokens = List.of();
        private ModuleReference currentKnownModule;
        private ItemStack currentDemand;
        private Map<CraftingType, List<IGenericRecipe>> currentDemandRecipes = Map.of();
        /**
         * Best candidates for currentDemand. normalAll is chosen over all normal modules, and
         * normalVanillaOnly is either the same or null when the equipment filter excludes it.
         * custom is chosen over AbstractDOCraftingBuildingModule modules.
         */
        private RequestTerminalDataMessage.Candidate normalAll;
        private RequestTerminalDataMessage.Candidate normalVanillaOnly;
        private RequestTerminalDataMessage.Candidate custom;
        private int recipeTypeIndex;
        private int recipeIndex;
        private int buildingIndex;
        private int requestNodeIndex;
        private int moduleIndex;
        private int knownRecipeIndex;
        private int demandIndex;
        private int candidateModuleIndex;
        /**
         * False during the first pass over modules, which looks for normal candidates. True during
         * the second pass, which looks for custom ones.
         */
        private boolean evaluatingCustomCandidates;
        /**
         * Makes collectReachableRequests run once per job, as its own step.
         */
        private boolean requestNodesCollected;
        private boolean cancelled;

        private SnapshotBuildJob(
            final IColony colony,
            final IRegisteredStructureManager buildingManager,
            final SnapshotKey key,
            final long generation
        ) {
            this.colony = colony;
            this.buildingManager = buildingManager;
            this.key = key;
            this.generation = generation;
            buildings = buildingManager == null ? List.of() : new ArrayList<>(buildingManager.getBuildings().values());
            // If the colony, manager, world, the m_7654_ result or the request manager is missing,
            // the job starts as COMPLETE. advanceUntil then does nothing and the snapshot is
            // empty.
            phase = colony == null || buildingManager == null || colony.getWorld() == null
                || colony.getWorld().m_7654_() == null || colony.getRequestManager() == null
                ? Phase.COMPLETE
                : Phase.PREPARE_RECIPES;
        }

        /**
         * deadlineNanos is an absolute System.nanoTime value. If it has already passed, no step
         * runs. The generation is checked before every step, so a markDirty cancels the job at
         * once. The return value says whether the job is now complete.
         */
        boolean advanceUntil(final long deadlineNanos) {
            while (!isComplete() && System.nanoTime() < deadlineNanos) {
                if (generationFor(key) != generation) {
                    cancelled = true;
                    phase = Phase.COMPLETE;
                    break;
                }
                switch (phase) {
                    case PREPARE_RECIPES -> prepareRecipes();
                    case BUILD_VANILLA_RECIPES -> buildNextVanillaRecipeType();
                    case INDEX_VANILLA_OUTPUTS -> indexNextVanillaRecipe();
                    case COLLECT_DEMANDS -> collectNextDemand();
                    case INDEX_KNOWN_OUTPUTS -> indexNextKnownOutput();
                    case ANALYZE_DEMANDS -> analyzeNextDemand();
                    case COMPLETE -> {
                        return true;
                    }
                }
            }
            return isComplete();
        }

        boolean isComplete() {
            return phase == Phase.COMPLETE;
        }

        boolean isCancelled() {
            return cancelled;
        }

        IColony colony() {
            return colony;
        }

        SnapshotKey key() {
            return key;
        }

        long generation() {
            return generation;
        }

        /**
         * createdAtTick is read when this is called, so expiry counts from when completeBuild
         * stores the snapshot, not from when the build started. A missing world gives 0.
         */
        ColonyTeachingSnapshot snapshot() {
            final long createdAtTick = colony != null && colony.getWorld() != null ? colony.getWorld().m_46467_() : 0L;
            return new ColonyTeachingSnapshot(createdAtTick, generation, List.copyOf(opportunities));
        }

        private void prepareRecipes() {
            // On a cache hit, both recipe phases are skipped. Otherwise the index building starts
            // over, which also happens when buildNextVanillaRecipe sees that the manager instance
            // has changed.
            recipeManager = colony.getWorld().m_7654_().m_129894_();
            if (hasCachedRecipes(recipeManager)) {
                vanillaRecipes = cachedVanillaRecipes;
                recipesByOutput.putAll(cachedRecipesByOutput);
                beginDemandCollection();
                return;
            }

            recipeTypes = new ArrayList<>(MinecoloniesAPIProxy.getInstance().getCraftingTypeRegistry().getValues());
            recipeMap.clear();
            recipesByOutput.clear();
            recipeTypeIndex = 0;
            phase = Phase.BUILD_VANILLA_RECIPES;
        }

        private void buildNextVanillaRecipeType() {
            // If the world's manager was replaced partway through, go back to PREPARE_RECIPES so
            // indexes from the old manager are not cached under the new one.
            if (recipeManager != colony.getWorld().m_7654_().m_129894_()) {
                phase = Phase.PREPARE_RECIPES;
                return;
            }
            if (recipeTypeIndex >= recipeTypes.size()) {
                recipeTypeIndex = 0;
                recipeIndex = 0;
                phase = Phase.INDEX_VANILLA_OUTPUTS;
                return;
            }

            // One whole crafting type per step, because findRecipes searches the entire manager.
            final CraftingType craftingType = recipeTypes.get(recipeTypeIndex++);
            recipeMap.put(craftingType, craftingType.findRecipes(recipeManager, colony.getWorld()));
        }

        /**
         * One recipe per step. For types A with two recipes and B with none, the steps are A0, A1,
         * move to B, move past B, then cache and start demand collection.
         */
        private void indexNextVanillaRecipe() {
            if (recipeTypeIndex >= recipeTypes.size()) {
                // The indexes are cached before demand collection, so later jobs using the same
                // manager skip both recipe phases.
                cacheRecipes(recipeManager, recipeMap, recipesByOutput);
                vanillaRecipes = cachedVanillaRecipes;
                beginDemandCollection();
                return;
            }

            final CraftingType craftingType = recipeTypes.get(recipeTypeIndex);
            final List<IGenericRecipe> recipes = recipeMap.getOrDefault(craftingType, List.of());
            if (recipeIndex >= recipes.size()) {
                recipeTypeIndex++;
                recipeIndex = 0;
                return;
            }

            final IGenericRecipe recipe = recipes.get(recipeIndex++);
            // Every output is indexed, and addRecipeReference drops repeats, so a recipe that
            // lists an item twice is stored once under that item.
            addRecipeReference(craftingType, recipe, recipe.getPrimaryOutput());
            for (final ItemStack output : recipe.getAllMultiOutputs()) {
                addRecipeReference(craftingType, recipe, output);
            }
        }

        private void beginDemandCollection() {
            buildingIndex = 0;
            requestNodeIndex = 0;
            requestNodes = List.of();
            requestNodesCollected = false;
            phase = Phase.COLLECT_DEMANDS;
        }

        /**
         * Runs in three stages. One building is handled per step. Then a single step gathers the
         * reachable request nodes. Then one request is handled per step, and finally demands are
         * merged and the phase advances.
         */
        private void collectNextDemand() {
            if (buildingIndex < buildings.size()) {
                final IBuilding building = buildings.get(buildingIndex);
                if (building != null) {
                    // The key is the list index, including skipped null slots, so a null building
                    // does not shift the order of the others.
                    originalOrder.put(building, buildingIndex);
                    addCraftingModules(building);
                }
                buildingIndex++;
                return;
            }

            if (!requestNodesCollected) {
                requestNodes = ColonyRequestCollector.collectReachableRequests(colony, buildingManager);
                requestNodesCollected = true;
                requestNodeIndex = 0;
                return;
            }

            if (requestNodeIndex < requestNodes.size()) {
                collectDemandFromRequest(requestNodes.get(requestNodeIndex++).request());
                return;
            }

            aggregateDemands();
            moduleIndex = 0;
            knownRecipeIndex = 0;
            currentKnownRecipeTokens = List.of();
            phase = Phase.INDEX_KNOWN_OUTPUTS;
        }

        /**
         * Merges demands by stack signature, keeping the order in which each was first seen. The
         * m_41777_ result of the first stack holds the running count. Counts from m_41613_ are
         * summed as a long and capped at Integer.MAX_VALUE: 40 and 30 give 70, while
         * Integer.MAX_VALUE and 5 give Integer.MAX_VALUE.
         */
        private void aggregateDemands() {
            final Map<String, ItemStack> aggregated = new LinkedHashMap<>();
            for (final ItemStack demand : demands) {
                if (demand == null || demand.m_41619_()) {
                    continue;
                }
                final String key = RemoteTeachingService.stackSignature(demand);
                final ItemStack combined = aggregated.get(key);
                if (combined == null) {
                    aggregated.put(key, demand.m_41777_());
                    continue;
                }
                final long combinedCount = (long) combined.m_41613_() + demand.m_41613_();
                combined.m_41764_((int) Math.min(Integer.MAX_VALUE, combinedCount));
            }
            demands.clear();
            demands.addAll(aggregated.values());
        }

        private void collectDemandFromRequest(final IRequest<?> request) {
            if (request == null) {
                return;
            }
            for (final ItemStack stack : RemoteTeachingService.extractRequestedStacks(request)) {
                final String requestStackKey = request.getId() + "|" + RemoteTeachingService.stackSignature(stack);
                if (seenStacksPerRequest.add(requestStackKey)) {
                    demands.add(stack.m_41777_());
                }
            }
        }

        /**
         * Only eligible buildings count, and only their AbstractCraftingBuildingModule modules
         * that are ready and whose teaching target is operational. Any other
         * ICraftingBuildingModule is skipped.
         */
        private void addCraftingModules(final IBuilding building) {
            if (!RemoteTeachingService.isEligibleBuilding(building)) {
                return;
            }
            for (final ICraftingBuildingModule rawModule : building.getModulesByType(ICraftingBuildingModule.class)) {
                if (rawModule instanceof AbstractCraftingBuildingModule module
                    && RemoteTeachingService.isModuleReady(module)
                    && CraftingScopeService.isTeachingTargetOperational(building, module)) {
                    modules.add(new ModuleReference(building, module));
                }
            }
        }

        /**
         * A two-level cursor. One step handles one recipe token of the current module, and when
         * its tokens run out the next module is loaded. Disabled tokens and tokens without a
         * stored recipe add nothing.
         */
        private void indexNextKnownOutput() {
            if (knownRecipeIndex < currentKnownRecipeTokens.size()) {
                final IToken<?> token = currentKnownRecipeTokens.get(knownRecipeIndex++);
                if (currentKnownModule != null && currentKnownModule.module().isDisabled(token)) {
                    return;
                }
                final IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipes().get(token);
                if (storage != null) {
                    addKnownOutput(storage.getPrimaryOutput());
                    for (final ItemStack output : storage.getAlternateOutputs()) {
                        addKnownOutput(output);
                    }
                }
                return;
            }

            if (moduleIndex >= modules.size()) {
                demandIndex = 0;
                phase = Phase.ANALYZE_DEMANDS;
                return;
            }

            currentKnownModule = modules.get(moduleIndex++);
            // A module that is not colony-wide usable contributes no known outputs, so items it
            // already crafts can still become opportunities.
            currentKnownRecipeTokens = CraftingScopeService.isColonyWideUsable(
                    currentKnownModule.building(), currentKnownModule.module())
                ? new ArrayList<>(currentKnownModule.module().getRecipes()) : List.of();
            knownRecipeIndex = 0;
        }

        /**
         * Handles one demand at a time. First it picks the next demand, skipping repeats and known
         * outputs. Then it makes a normal pass over the modules, decides whether a custom pass is
         * needed, makes that pass if so, and finishes.
         */
        private void analyzeNextDemand() {
            if (currentDemand == null) {
                if (demandIndex >= demands.size()) {
                    phase = Phase.COMPLETE;
                    return;
                }
                currentDemand = demands.get(demandIndex++);
                if (!scheduledOutputs.add(RemoteTeachingService.stackSignature(currentDemand))
                    || alreadyKnown(currentDemand)) {
                    currentDemand = null;
                    return;
                }

                currentDemandRecipes = recipesForOutput(currentDemand);
                normalAll = null;
                normalVanillaOnly = null;
                custom = null;
                candidateModuleIndex = 0;
                evaluatingCustomCandidates = false;
            }

            if (!evaluatingCustomCandidates) {
                if (candidateModuleIndex < modules.size()) {
                    evaluateNormalCandidate(modules.get(candidateModuleIndex++));
                    return;
                }

                // A demand classified as EQUIPMENT that is not vanilla equipment has no normal
                // candidate under the vanilla-only filter. Any other demand shares normalAll.
                final boolean filterChangesNormalCandidate = NormalRecipePolicy.classify(currentDemand, List.of())
                    == NormalRecipePolicy.Category.EQUIPMENT
                    && !NormalRecipePolicy.isVanillaEquipment(currentDemand);
                normalVanillaOnly = filterChangesNormalCandidate ? null : normalAll;
                // When both normal views are filled, candidateFor never reaches custom, so the
                // custom pass is skipped.
                if (normalAll != null && normalVanillaOnly != null) {
                    finishCurrentDemand();
                    return;
                }

                evaluatingCustomCandidates = true;
                candidateModuleIndex = 0;
                return;
            }

            if (candidateModuleIndex < modules.size()) {
                evaluateCustomCandidate(modules.get(candidateModuleIndex++));
                return;
            }

            finishCurrentDemand();
        }

        /**
         * Skips AbstractDOCraftingBuildingModule modules, which belong to the custom pass. A
         * module qualifies only if it has a teaching recipe and at least one teaching candidate,
         * with the search capped at 1.
         */
        private void evaluateNormalCandidate(final ModuleReference reference) {
            if (reference.module() instanceof AbstractDOCraftingBuildingModule) {
                return;
            }

            final IGenericRecipe recipe = findNormalTeachingRecipe(reference.module(), currentDemand);
            if (recipe == null) {
                return;
            }
            if (RemoteTeachingService.findNormalTeachingCandidates(
                reference.module(),
                currentDemand,
                currentDemandRecipes,
                1,
                colony.getWorld(),
                candidate -> true
            ).isEmpty()) {
                return;
            }

            final RequestTerminalDataMessage.Candidate candidate = candidateFor(reference, recipe);
            // A lower comparison result wins. On a full tie the module met first is kept.
            if (normalAll == null || compareCandidates(candidate, normalAll) < 0) {
                normalAll = candidate;
            }
        }

        private void evaluateCustomCandidate(final ModuleReference reference) {
            if (!(reference.module() instanceof AbstractDOCraftingBuildingModule)
                || !RemoteTeachingService.isDoTeachingCandidate(reference.module(), currentDemand)) {
                return;
            }

            // Custom candidates have no recipe, so their suitability score is 0.
            final RequestTerminalDataMessage.Candidate candidate = candidateFor(reference, null);
            if (custom == null || compareCandidates(candidate, custom) < 0) {
                custom = candidate;
            }
        }

        private IGenericRecipe findNormalTeachingRecipe(
            final AbstractCraftingBuildingModule module,
            final ItemStack requestedOutput
        ) {
            return RemoteTeachingService.findNormalTeachingRecipe(
                module,
                requestedOutput,
                currentDemandRecipes,
                colony.getWorld(),
                recipe -> true
            );
        }

        /**
         * Uses the item index to narrow the search, then keeps only recipes whose outputs match
         * the stack, grouped by crafting type in index order. When nothing matches, the shared
         * empty Map.of() is returned.
         */
        private Map<CraftingType, List<IGenericRecipe>> recipesForOutput(final ItemStack output) {
            if (output == null || output.m_41619_()) {
                return Map.of();
            }
            final Map<CraftingType, List<IGenericRecipe>> result = new LinkedHashMap<>();
            for (final RecipeReference reference : recipesByOutput.getOrDefault(output.m_41720_(), List.of())) {
                if (!recipeOutputsMatch(reference.recipe(), output)) {
                    continue;
                }
                result.computeIfAbsent(reference.craftingType(), ignored -> new ArrayList<>()).add(reference.recipe());
            }
            return result.isEmpty() ? Map.of() : result;
        }

        /**
         * Collects the sort keys compareCandidates uses. Distance is taken with m_123331_ from the
         * building to the colony center, or 0.0 without a center. The position key comes from
         * m_121878_.
         */
        private RequestTerminalDataMessage.Candidate candidateFor(
            final ModuleReference reference,
            final IGenericRecipe recipe
        ) {
            final IBuilding building = reference.building();
            return new RequestTerminalDataMessage.Candidate(
                building,
                reference.module().getProducer().getRuntimeID(),
                recipe == null ? 0
                    : NormalRecipePolicy.suitabilityScore(building, reference.module(), currentDemand, recipe),
                colony.getCenter() == null ? 0.0D : building.getID().m_123331_(colony.getCenter()),
                reference.module().getRecipes().size(),
                originalOrder.getOrDefault(building, Integer.MAX_VALUE),
                building.getID().m_121878_()
            );
        }

        /**
         * An opportunity is recorded only if at least one candidate exists, and each candidate is
         * reduced to a building position and module id. Clearing currentDemand makes the next step
         * pick the next demand.
         */
        private void finishCurrentDemand() {
            if (normalAll != null || normalVanillaOnly != null || custom != null) {
                opportunities.add(new TeachingOpportunity(
                    currentDemand.m_41777_(),
                    CandidateReference.from(normalAll),
                    CandidateReference.from(normalVanillaOnly),
                    CandidateReference.from(custom)
                ));
            }
            currentDemand = null;
            currentDemandRecipes = Map.of();
        }

        /**
         * Repeats are recognised by reference equality of crafting type and recipe, not by
         * comparing recipe contents.
         */
        private void addRecipeReference(
            final CraftingType craftingType,
            final IGenericRecipe recipe,
            final ItemStack output
        ) {
            if (recipe == null || output == null || output.m_41619_()) {
                return;
            }
            final List<RecipeReference> references = recipesByOutput.computeIfAbsent(
                output.m_41720_(), ignored -> new ArrayList<>());
            for (final RecipeReference existing : references) {
                if (existing.craftingType() == craftingType && existing.recipe() == recipe) {
                    return;
                }
            }
            references.add(new RecipeReference(craftingType, recipe));
        }

        private void addKnownOutput(final ItemStack output) {
            if (output == null || output.m_41619_()) {
                return;
            }
            knownOutputSignatures.computeIfAbsent(output.m_41720_(), ignored -> new HashSet<>())
                .add(RemoteTeachingService.stackSignature(output));
        }

        /**
         * Matches on both item and stack signature, so a stack with the same item but a different
         * signature is not treated as known.
         */
        private boolean alreadyKnown(final ItemStack requestedOutput) {
            if (requestedOutput == null || requestedOutput.m_41619_()) {
                return false;
            }
            return knownOutputSignatures.getOrDefault(requestedOutput.m_41720_(), Set.of())
                .contains(RemoteTeachingService.stackSignature(requestedOutput));
        }
    }

    /**
     * The phases run in this order. PREPARE_RECIPES can be entered again if the recipe manager
     * changes during BUILD_VANILLA_RECIPES.
     */
    private enum Phase {
        PREPARE_RECIPES,
        BUILD_VANILLA_RECIPES,
        INDEX_VANILLA_OUTPUTS,
        COLLECT_DEMANDS,
        INDEX_KNOWN_OUTPUTS,
        ANALYZE_DEMANDS,
        COMPLETE
    }

    private record ModuleReference(IBuilding building, AbstractCraftingBuildingModule module) {
    }

    private record RecipeReference(CraftingType craftingType, IGenericRecipe recipe) {
    }

    private record SnapshotKey(ResourceLocation dimension, int colonyId) {
    }

    /**
     * generation is the value the building job was stamped with, which later reads compare against
     * the live counter.
     */
    record ColonyTeachingSnapshot(
        long createdAtTick,
        long generation,
        List<TeachingOpportunity> opportunities
    ) {
    }

    /**
     * Any of the three candidates may be null, but finishCurrentDemand only creates an opportunity
     * when at least one is set.
     */
    record TeachingOpportunity(
        ItemStack requestedOutput,
        CandidateReference normalAll,
        CandidateReference normalVanillaOnly,
        CandidateReference custom
    ) {
        /**
         * A normal candidate is preferred. custom is used only when the normal candidate for the
         * chosen filter is null.
         */
        CandidateReference candidateFor(final boolean vanillaEquipmentOnly) {
            final CandidateReference normal = vanillaEquipmentOnly ? normalVanillaOnly : normalAll;
            return normal != null ? normal : custom;
        }
    }

    /**
     * Keeps only the building position and module id, so snapshots do not hold on to building
     * objects.
     */
    record CandidateReference(BlockPos buildingPos, int moduleId) {
        static CandidateReference from(final RequestTerminalDataMessage.Candidate candidate) {
            return candidate == null ? null : new CandidateReference(candidate.building().getID(), candidate.moduleId());
        }
    }

    /**
     * Compares field by field, and a lower value wins at each step: suitability score, then
     * distance to the town hall, then recipe count, then original order, then position key. Scores
     * 2 and 5 give 2. With equal scores, distances 4.0 and 10.0 give 4.0.
     */
    private static int compareCandidates(
        final RequestTerminalDataMessage.Candidate first,
        final RequestTerminalDataMessage.Candidate second
    ) {
        int result = Integer.compare(first.suitabilityScore(), second.suitabilityScore());
        if (result != 0) {
            return result;
        }

        result = Double.compare(first.distanceToTownHall(), second.distanceToTownHall());
        if (result != 0) {
            return result;
        }

        result = Integer.compare(first.recipeCount(), second.recipeCount());
        if (result != 0) {
            return result;
        }

        result = Integer.compare(first.originalOrder(), second.originalOrder());
        if (result != 0) {
            return result;
        }

        return Long.compare(first.positionKey(), second.positionKey());
    }
}
