/*
 * Works out which crafting recipes a colony's workshops could learn for the items its requests ask
 * for, and teaches them. Request stacks are collected and normalized, generic recipes are expanded
 * into concrete RecipeStorage variants, and Domum Ornamentum items get storages built from
 * architect's cutter results for their texture materials, with one best-ranked workshop chosen per
 * item. Learning registers a storage with the colony recipe manager, adds its token to a module,
 * marks the building dirty, invalidates caches and tells players. A weak-keyed cache of each
 * module's known output signatures, rebuilt when the module's token list changes, serves the
 * lookups, and item matching throughout disregards the BlockStateTag entry.
 */
package com.minecolonies.autorecipes;

import com.ldtteam.domumornamentum.block.IMateriallyTexturedBlock;
import com.ldtteam.domumornamentum.block.IMateriallyTexturedBlockComponent;
import com.ldtteam.domumornamentum.block.MateriallyTexturedBlockManager;
import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;
import com.ldtteam.domumornamentum.recipe.ModRecipeTypes;
import com.ldtteam.domumornamentum.recipe.architectscutter.ArchitectsCutterRecipe;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IConcreteDeliverable;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.GenericRecipe;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.autorecipes.bridge.CraftingScopeService;
import com.minecolonies.autorecipes.mixin.AbstractCraftingBuildingModuleAccessor;
import com.minecolonies.autorecipes.optimizer.LightweightCycleDetector;
import com.minecolonies.autorecipes.optimizer.RecipeSelectionOptimizer;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;
import com.minecolonies.core.colony.crafting.GenericRecipeUtils;
import com.minecolonies.core.util.DomumOrnamentumUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static members and shared static state, so every caller in the process sees the same
 * offer set and known-output cache; none of that state is synchronized.
 */
public final class RemoteTeachingService
{
    private static final String LOG_PREFIX = "[auto_recipes/remote]";
    /**
     * When OFFERED_KEYS grows past this size, markOffered empties it and keeps only the newest
     * key, so the 4097th distinct key resets the set to a single entry.
     */
    private static final int OFFER_CACHE_LIMIT = 4096;
    /**
     * Keys are built by markOffered from colony id, request id, building position key, module
     * runtime ID and stack signature, so one set is shared by every colony.
     */
    private static final Set<String> OFFERED_KEYS = new HashSet<>();
    /**
     * Weak keys let an entry vanish once its module instance is no longer referenced elsewhere;
     * each value pairs a token-list fingerprint with the output signatures computed for it, read
     * by knownOutputsOf and dropped per module by invalidateModuleKnownOutputs.
     */
    private static final Map<AbstractCraftingBuildingModule, KnownOutputCache> KNOWN_OUTPUT_CACHES = new WeakHashMap<>();

    private RemoteTeachingService()
    {
    }

    public static void offerTeachingForRequest(final IColony colony, final IRequest<?> request)
    {
        // Intentionally does nothing.
    }

    /**
     * Keeps a message player only when it is a ServerPlayer and the colony permissions grant it
     * MANAGE_HUTS; other Player instances are dropped and the colony's order is kept.
     */
    private static List<ServerPlayer> getPermittedRecipients(final IColony colony)
    {
        final List<ServerPlayer> recipients = new ArrayList<>();
        for (final Player player : colony.getMessagePlayerEntities())
        {
            if (player instanceof ServerPlayer serverPlayer && colony.getPermissions().hasPermission(serverPlayer, Action.MANAGE_HUTS))
            {
                recipients.add(serverPlayer);
            }
        }
        return recipients;
    }

    /**
     * Collection order is concrete requested items, then the deliverable result, then display
     * stacks; because addUniqueStack keeps the first of equivalent stacks, earlier sources win. A
     * request that is not an IDeliverable contributes only its display stacks, and every returned
     * stack is a copy without its BlockStateTag entry.
     */
    public static List<ItemStack> extractRequestedStacks(final IRequest<?> request)
    {
        final List<ItemStack> stacks = new ArrayList<>();
        if (request.getRequest() instanceof IDeliverable deliverable)
        {
            if (deliverable instanceof IConcreteDeliverable concreteDeliverable)
            {
                for (final ItemStack stack : concreteDeliverable.getRequestedItems())
                {
                    addUniqueStack(stacks, stack);
                }
            }

            addUniqueStack(stacks, deliverable.getResult());
        }

        for (final ItemStack stack : request.getDisplayStacks())
        {
            addUniqueStack(stacks, stack);
        }

        return stacks;
    }

    /**
     * Null stacks and those m_41619_ flags are skipped; a copy is taken and its BlockStateTag
     * entry dropped before the linear scan, so two stacks differing only in that entry collapse
     * into the one added first.
     */
    private static void addUniqueStack(final List<ItemStack> stacks, final ItemStack stack)
    {
        if (stack == null || stack.m_41619_())
        {
            return;
        }

        final ItemStack normalized = stack.m_41777_();
        normalized.m_41749_("BlockStateTag");
        for (final ItemStack existing : stacks)
        {
            if (sameStackDefinition(existing, normalized))
            {
                return;
            }
        }
        stacks.add(normalized);
    }

    /**
     * A null building, or one whose level equivalent is 0, is never eligible for teaching or for
     * counting as already knowing an output.
     */
    public static boolean isEligibleBuilding(final IBuilding building)
    {
        return building != null && building.getBuildingLevelEquivalent() >= 1;
    }

    /**
     * A module counts as ready only once it reports at least one supported crafting type.
     */
    public static boolean isModuleReady(final AbstractCraftingBuildingModule module)
    {
        return module != null && !module.getSupportedCraftingTypes().isEmpty();
    }

    /**
     * The requested stack must resolve to a Domum Ornamentum block and carry non-empty texture
     * data; the check then succeeds as soon as any textured component's block, wrapped in a new
     * ItemStack, passes the module's ingredient validator, whose empty Optional counts as a
     * rejection.
     */
    public static boolean isDoTeachingCandidate(final AbstractCraftingBuildingModule module, final ItemStack requestedStack)
    {
        if (DomumOrnamentumUtils.getBlock(requestedStack) == null)
        {
            return false;
        }

        final MaterialTextureData textureData = DomumOrnamentumUtils.getTextureData(requestedStack);
        if (textureData.isEmpty())
        {
            return false;
        }

        for (final Block block : textureData.getTexturedComponents().values())
        {
            if (module.getIngredientValidator().test(new ItemStack(block)).orElse(false))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * With a predicate that never matches, the result is simply the first compatible filtered
     * recipe in the map's iteration order, or null.
     */
    public static IGenericRecipe findNormalTeachingRecipe(
      final AbstractCraftingBuildingModule module,
      final ItemStack requestedStack,
      final Map<CraftingType, List<IGenericRecipe>> vanillaRecipes)
    {
        return findNormalTeachingRecipe(module, requestedStack, vanillaRecipes, null, recipe -> false);
    }

    /**
     * Same search with no level; the predicate picks which compatible recipe is returned early.
     */
    public static IGenericRecipe findNormalTeachingRecipe(
      final AbstractCraftingBuildingModule module,
      final ItemStack requestedStack,
      final Map<CraftingType, List<IGenericRecipe>> vanillaRecipes,
      final Predicate<IGenericRecipe> preferredRecipe)
    {
        return findNormalTeachingRecipe(module, requestedStack, vanillaRecipes, null, preferredRecipe);
    }

    /**
     * Domum Ornamentum stacks return null at once because they are taught through the cutter-based
     * path. For each crafting type the module can learn, recipes whose outputs match are filtered
     * and checked; the first one passing the predicate is returned immediately, otherwise the
     * first compatible one found is kept as the fallback, so which fallback wins depends on the
     * map's iteration order.
     */
    public static IGenericRecipe findNormalTeachingRecipe(
      final AbstractCraftingBuildingModule module,
      final ItemStack requestedStack,
      final Map<CraftingType, List<IGenericRecipe>> vanillaRecipes,
      final Level level,
      final Predicate<IGenericRecipe> preferredRecipe)
    {
        if (DomumOrnamentumUtils.getBlock(requestedStack) != null)
        {
            return null;
        }

        IGenericRecipe fallback = null;
        for (final Map.Entry<CraftingType, List<IGenericRecipe>> entry : vanillaRecipes.entrySet())
        {
            if (!module.canLearn(entry.getKey()))
            {
                continue;
            }

            for (final IGenericRecipe recipe : entry.getValue())
            {
                if (!recipeOutputsMatch(recipe, requestedStack))
                {
                    continue;
                }

                // Inputs are filtered through the module's ingredient validator before the
                // compatibility check, so the returned recipe is the filtered copy, not the raw
                // entry from the map.
                final IGenericRecipe filtered = GenericRecipeUtils.filterInputs(recipe, module.getIngredientValidator());
                if (!module.isRecipeCompatible(filtered))
                {
                    continue;
                }

                if (preferredRecipe != null && preferredRecipe.test(filtered))
                {
                    return filtered;
                }

                if (fallback == null)
                {
                    fallback = filtered;
                }
            }
        }
        return fallback;
    }

    /**
     * Convenience overload that accepts every compatible recipe and passes no level.
     */
    public static List<NormalRecipeCandidateData> findNormalTeachingCandidates(
      final AbstractCraftingBuildingModule module,
      final ItemStack requestedStack,
      final Map<CraftingType, List<IGenericRecipe>> vanillaRecipes,
      final int maxCandidates)
    {
        return findNormalTeachingCandidates(module, requestedStack, vanillaRecipes, maxCandidates, null, recipe -> true);
    }

    /**
     * Overload passing no level; a null predicate is also accepted and then filters nothing.
     */
    public static List<NormalRecipeCandidateData> findNormalTeachingCandidates(
      final AbstractCraftingBuildingModule module,
      final ItemStack requestedStack,
      final Map<CraftingType, List<IGenericRecipe>> vanillaRecipes,
      final int maxCandidates,
      final Predicate<IGenericRecipe> includeRecipe)
    {
        return findNormalTeachingCandidates(module, requestedStack, vanillaRecipes, maxCandidates, null, includeRecipe);
    }

    /**
     * Returns an empty list for Domum Ornamentum modules, Domum Ornamentum stacks or a
     * non-positive limit. Each matching compatible recipe is expanded into concrete input
     * variants, and a variant is kept only if the module lacks an identical storage and no earlier
     * variant had the same storageSignature. For example, with maxCandidates 3 and a first recipe
     * yielding 2 new variants, the next recipe is asked for at most 1.
     */
    public static List<NormalRecipeCandidateData> findNormalTeachingCandidates(
      final AbstractCraftingBuildingModule module,
      final ItemStack requestedStack,
      final Map<CraftingType, List<IGenericRecipe>> vanillaRecipes,
      final int maxCandidates,
      final Level level,
      final Predicate<IGenericRecipe> includeRecipe)
    {
        if (module instanceof AbstractDOCraftingBuildingModule || DomumOrnamentumUtils.getBlock(requestedStack) != null || maxCandidates <= 0)
        {
            return List.of();
        }

        final List<NormalRecipeCandidateData> candidates = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        for (final Map.Entry<CraftingType, List<IGenericRecipe>> entry : vanillaRecipes.entrySet())
        {
            if (!module.canLearn(entry.getKey()))
            {
                continue;
            }

            for (final IGenericRecipe recipe : entry.getValue())
            {
                if (!recipeOutputsMatch(recipe, requestedStack))
                {
                    continue;
                }

                final IGenericRecipe filtered = GenericRecipeUtils.filterInputs(recipe, module.getIngredientValidator());
                if (!module.isRecipeCompatible(filtered) || includeRecipe != null && !includeRecipe.test(filtered))
                {
                    continue;
                }

                // The remaining budget caps the expansion so a recipe with many alternatives
                // cannot produce more variants than can still be returned.
                for (final RecipeStorage storage : buildRecipeStorageVariants(filtered, maxCandidates - candidates.size()))
                {
                    // Variants without a primary output or cleaned inputs are discarded, as are
                    // storages the module already holds by signature.
                    if (storage == null || storage.getPrimaryOutput().m_41619_() || storage.getCleanedInput().isEmpty() || moduleAlreadyKnowsStorage(module, storage))
                    {
                        continue;
                    }

                    final String key = storageSignature(storage);
                    // A duplicate signature adds nothing but still passes through the limit check
                    // below, which only ends the search once the list itself is full.
                    if (seen.add(key))
                    {
                        // The requested stack is copied per candidate so later changes to the
                        // caller's stack do not leak into the results.
                        candidates.add(new NormalRecipeCandidateData(module.getProducer().getRuntimeID(), requestedStack.m_41777_(), storage));
                    }
                    if (candidates.size() >= maxCandidates)
                    {
                        return candidates;
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Builds a storage from the first usable alternative in each slot, strips its recipe id
     * through withoutRecipeSource and rechecks compatibility before registering it.
     * checkOrAddRecipe yields the manager's token for the storage, and success is judged by
     * whether the module afterwards holds a storage with the same signature, not by addRecipe's
     * boolean.
     */
    private static boolean learnNormalRecipe(
      final IColony colony,
      final IBuilding building,
      final AbstractCraftingBuildingModule module,
      final IGenericRecipe recipe,
      final ItemStack requestedStack,
      final List<ServerPlayer> recipients)
    {
        final RecipeStorage storage = buildRecipeStorage(recipe);
        if (storage == null || storage.getPrimaryOutput().m_41619_() || storage.getCleanedInput().isEmpty())
        {
            return false;
        }

        final RecipeStorage workshopStorage = withoutRecipeSource(storage);
        if (workshopStorage == null || !isCompatibleForNormalTeaching(module, workshopStorage))
        {
            return false;
        }

        final IToken<?> token = IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(workshopStorage);
        final boolean addReportedSuccess = module.addRecipe(token);
        // If the module still lacks an equivalent storage after addRecipe, the write is treated as
        // failed: nothing is marked dirty and no one is told.
        if (!moduleAlreadyKnowsStorage(module, workshopStorage))
        {
            AutoRecipesMod.LOGGER.warn("{} Terminal recipe write could not be verified colony={} building={} module={} output={}",
                    LOG_PREFIX,
                    colony.getID(),
                    building.getID(),
                    module.getProducer().getRuntimeID(),
                    requestedStack.m_41786_().getString());
            return false;
        }
        // A false return from addRecipe while the storage is present is read as a duplicate of a
        // recipe already held, logged at debug level and still counted as success.
        if (!addReportedSuccess)
        {
            AutoRecipesMod.LOGGER.debug("{} Workshop reported duplicate while teaching an already persisted recipe colony={} building={} module={} output={}",
                    LOG_PREFIX,
                    colony.getID(),
                    building.getID(),
                    module.getProducer().getRuntimeID(),
                    requestedStack.m_41786_().getString());
        }
        // Order matters: the building is marked dirty, then the module's cached outputs and
        // dependent optimizer state are invalidated so the next moduleAlreadyKnows sees the new
        // output, and only then is persistence verification scheduled with the same token and
        // storage.
        building.markDirty();
        invalidateModuleKnownOutputs(module);
        RecipePersistenceVerifier.schedule(colony, building, module, token, workshopStorage, recipients);
        AutoRecipesMod.LOGGER.info("{} Auto-learned normal recipe colony={} building={} module={} output={}",
                LOG_PREFIX,
                colony.getID(),
                building.getID(),
                module.getProducer().getRuntimeID(),
                requestedStack.m_41786_().getString());

        // The workshop is named by job, custom name or building type, and the same message goes to
        // each recipient.
        final Component jobName = describeWorkerOrBuilding(building, module);
        final Component message = Component.m_237110_("message.auto_recipes.normal_recipe_learned", jobName, requestedStack.m_41786_());
        for (final ServerPlayer player : recipients)
        {
            player.m_5661_(message, false);
        }

        return true;
    }

    /**
     * Same registration and verification flow as the generic-recipe path, but for a storage chosen
     * beforehand, such as one returned by findNormalTeachingCandidates. The storage is still
     * rebuilt without its recipe id and rechecked for compatibility, so a candidate the module has
     * since stopped accepting is rejected with false.
     */
    public static boolean learnNormalRecipeStorage(
      final IColony colony,
      final IBuilding building,
      final AbstractCraftingBuildingModule module,
      final RecipeStorage storage,
      final ItemStack requestedStack,
      final List<ServerPlayer> recipients)
    {
        if (storage == null || storage.getPrimaryOutput().m_41619_() || storage.getCleanedInput().isEmpty())
        {
            return false;
        }

        final RecipeStorage workshopStorage = withoutRecipeSource(storage);
        if (workshopStorage == null || !isCompatibleForNormalTeaching(module, workshopStorage))
        {
            return false;
        }

        final IToken<?> token = IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(workshopStorage);
        final boolean addReportedSuccess = module.addRecipe(token);
        if (!moduleAlreadyKnowsStorage(module, workshopStorage))
        {
            AutoRecipesMod.LOGGER.warn("{} Terminal-confirmed recipe write could not be verified colony={} building={} module={} output={}",
                    LOG_PREFIX,
                    colony.getID(),
                    building.getID(),
                    module.getProducer().getRuntimeID(),
                    requestedStack.m_41786_().getString());
            return false;
        }
        if (!addReportedSuccess)
        {
            AutoRecipesMod.LOGGER.debug("{} Workshop reported duplicate while teaching an already persisted terminal recipe colony={} building={} module={} output={}",
                    LOG_PREFIX,
                    colony.getID(),
                    building.getID(),
                    module.getProducer().getRuntimeID(),
                    requestedStack.m_41786_().getString());
        }
        building.markDirty();
        invalidateModuleKnownOutputs(module);
        RecipePersistenceVerifier.schedule(colony, building, module, token, workshopStorage, recipients);
        AutoRecipesMod.LOGGER.info("{} Learned terminal-confirmed normal recipe colony={} building={} module={} output={}",
                LOG_PREFIX,
                colony.getID(),
                building.getID(),
                module.getProducer().getRuntimeID(),
                requestedStack.m_41786_().getString());

        final Component jobName = describeWorkerOrBuilding(building, module);
        final Component message = Component.m_237110_("message.auto_recipes.normal_recipe_learned", jobName, requestedStack.m_41786_());
        for (final ServerPlayer player : recipients)
        {
            player.m_5661_(message, false);
        }
        return true;
    }

    /**
     * Teaches the target Domum Ornamentum module every reachable requested item that no
     * colony-wide workshop already makes and for which the target ranks best among all such
     * modules, returning how many recipes were added. Each distinct stack signature is considered
     * once per call, however many requests name it.
     */
    public static int learnDoRecipesForTerminal(
      final ServerPlayer player,
      final IColony colony,
      final IRegisteredStructureManager buildingManager,
      final IBuilding targetBuilding,
      final AbstractDOCraftingBuildingModule targetModule)
    {
        if (colony == null || buildingManager == null || targetBuilding == null || targetModule == null || colony.getRequestManager() == null)
        {
            return 0;
        }

        // Registration order of non-null buildings becomes the third tie-breaker in
        // compareDoCandidate; buildings missing from this map rank last through Integer.MAX_VALUE.
        final Map<IBuilding, Integer> originalOrder = new HashMap<>();
        int order = 0;
        for (final IBuilding building : buildingManager.getBuildings().values())
        {
            if (building != null)
            {
                originalOrder.put(building, order++);
            }
        }

        int learned = 0;
        final Set<String> seenStacks = new HashSet<>();
        for (final ColonyRequestCollector.RequestNode node : ColonyRequestCollector.collectReachableRequests(colony, buildingManager))
        {
            for (final ItemStack stack : extractRequestedStacks(node.request()))
            {
                // Because of short-circuit evaluation, a stack the colony already knows is skipped
                // without being recorded in seenStacks.
                if (colonyAlreadyKnows(buildingManager, stack) || !seenStacks.add(stackSignature(stack)))
                {
                    continue;
                }
                if (!isBestDoCandidate(colony, buildingManager, targetBuilding, targetModule, stack, originalOrder))
                {
                    continue;
                }

                final RecipeStorage storage = buildDoRecipeStorage(colony.getWorld(), targetModule, stack);
                // Both the storage signature and the output signature are checked, so an
                // equivalent recipe with different inputs also blocks relearning.
                if (storage == null || moduleAlreadyKnowsStorage(targetModule, storage) || moduleAlreadyKnows(targetModule, stack))
                {
                    continue;
                }

                final IToken<?> recipeToken = IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(storage);
                // A token the module refuses is neither counted nor announced.
                if (!targetModule.addRecipe(recipeToken))
                {
                    continue;
                }
                targetBuilding.markDirty();
                invalidateModuleKnownOutputs(targetModule);
                learned++;
                AutoRecipesMod.LOGGER.info("{} Learned terminal-confirmed DO recipe colony={} building={} module={} output={}",
                        LOG_PREFIX,
                        colony.getID(),
                        targetBuilding.getID(),
                        targetModule.getProducer().getRuntimeID(),
                        stack.m_41786_().getString());
                // Only the player who triggered the action receives the message here.
                player.m_5661_(Component.m_237110_("message.auto_recipes.do_recipe_learned",
                        describeWorkerOrBuilding(targetBuilding, targetModule),
                        stack.m_41786_()), false);
            }
        }
        return learned;
    }

    /**
     * Applies the same request walk and filters as learnDoRecipesForTerminal without changing
     * anything, returning at most maxCandidates storages for the target module. Candidates are
     * deduplicated both by requested stack signature and by storage signature, so two requested
     * stacks yielding the same cutter storage produce one entry.
     */
    public static List<DoRecipeCandidateData> findDoTeachingCandidates(
      final IColony colony,
      final IRegisteredStructureManager buildingManager,
      final IBuilding targetBuilding,
      final AbstractDOCraftingBuildingModule targetModule,
      final int maxCandidates)
    {
        if (colony == null || buildingManager == null || targetBuilding == null || targetModule == null
                || colony.getRequestManager() == null || maxCandidates <= 0)
        {
            return List.of();
        }

        final Map<IBuilding, Integer> originalOrder = new HashMap<>();
        int order = 0;
        for (final IBuilding building : buildingManager.getBuildings().values())
        {
            if (building != null)
            {
                originalOrder.put(building, order++);
            }
        }

        final List<DoRecipeCandidateData> candidates = new ArrayList<>();
        final Set<String> seenStacks = new HashSet<>();
        final Set<String> seenStorages = new HashSet<>();
        for (final ColonyRequestCollector.RequestNode node : ColonyRequestCollector.collectReachableRequests(colony, buildingManager))
        {
            for (final ItemStack stack : extractRequestedStacks(node.request()))
            {
                // seenStacks is updated before the ranking check, so a stack for which the target
                // is not best is not reconsidered later in the same call.
                if (colonyAlreadyKnows(buildingManager, stack) || !seenStacks.add(stackSignature(stack))
                        || !isBestDoCandidate(colony, buildingManager, targetBuilding, targetModule, stack, originalOrder))
                {
                    continue;
                }

                final RecipeStorage storage = buildDoRecipeStorage(colony.getWorld(), targetModule, stack);
                if (storage == null || moduleAlreadyKnowsStorage(targetModule, storage) || moduleAlreadyKnows(targetModule, stack))
                {
                    continue;
                }

                final String storageKey = storageSignature(storage);
                if (!seenStorages.add(storageKey))
                {
                    continue;
                }
                candidates.add(new DoRecipeCandidateData(targetModule.getProducer().getRuntimeID(), stack.m_41777_(), storage));
                if (candidates.size() >= maxCandidates)
                {
                    return candidates;
                }
            }
        }
        return candidates;
    }

    /**
     * Unlike the generic-recipe path, the storage is registered as given without stripping its
     * recipe id or rechecking compatibility, and success is taken directly from addRecipe's
     * boolean. Invalid arguments or a storage without a primary output or cleaned inputs return
     * false with no side effects.
     */
    public static boolean learnDoRecipeStorage(
      final IColony colony,
      final IBuilding building,
      final AbstractDOCraftingBuildingModule module,
      final RecipeStorage storage,
      final ItemStack requestedStack,
      final List<ServerPlayer> recipients)
    {
        if (colony == null || building == null || module == null || storage == null
                || storage.getPrimaryOutput().m_41619_() || storage.getCleanedInput().isEmpty())
        {
            return false;
        }

        final IToken<?> recipeToken = IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(storage);
        if (!module.addRecipe(recipeToken))
        {
            return false;
        }

        building.markDirty();
        invalidateModuleKnownOutputs(module);
        AutoRecipesMod.LOGGER.info("{} Learned terminal-confirmed DO recipe colony={} building={} module={} output={}",
                LOG_PREFIX,
                colony.getID(),
                building.getID(),
                module.getProducer().getRuntimeID(),
                requestedStack.m_41786_().getString());

        final Component message = Component.m_237110_("message.auto_recipes.do_recipe_learned",
                describeWorkerOrBuilding(building, module),
                requestedStack.m_41786_());
        for (final ServerPlayer player : recipients)
        {
            player.m_5661_(message, false);
        }
        return true;
    }

    /**
     * The target must itself be eligible, ready, not yet making the stack and able to accept its
     * materials. Then every ready Domum Ornamentum module in an eligible building that passes the
     * same checks is ranked by compareDoCandidate, and the result is true only if the winning
     * building and module are the target instances themselves. Example: two workshops at equal
     * distance, the target holding 5 recipes and another 2, so the other wins and this returns
     * false.
     */
    private static boolean isBestDoCandidate(
      final IColony colony,
      final IRegisteredStructureManager buildingManager,
      final IBuilding targetBuilding,
      final AbstractDOCraftingBuildingModule targetModule,
      final ItemStack requestedStack,
      final Map<IBuilding, Integer> originalOrder)
    {
        if (!isEligibleBuilding(targetBuilding)
                || !isModuleReady(targetModule)
                || moduleAlreadyKnows(targetModule, requestedStack)
                || !isDoTeachingCandidate(targetModule, requestedStack))
        {
            return false;
        }

        DoCandidate best = null;
        IBuilding bestBuilding = null;
        AbstractDOCraftingBuildingModule bestModule = null;

        for (final IBuilding building : buildingManager.getBuildings().values())
        {
            if (!isEligibleBuilding(building))
            {
                continue;
            }
            for (final ICraftingBuildingModule rawModule : building.getModulesByType(ICraftingBuildingModule.class))
            {
                if (!(rawModule instanceof AbstractDOCraftingBuildingModule module)
                        || !isModuleReady(module)
                        || moduleAlreadyKnows(module, requestedStack)
                        || !isDoTeachingCandidate(module, requestedStack))
                {
                    continue;
                }

                // Distance is the m_123331_ value between the building position and the colony
                // center, 0.0 when the colony has no center so that all candidates tie on it; the
                // position key comes from m_121878_ on the building position.
                final DoCandidate candidate = new DoCandidate(
                        building,
                        module,
                        colony.getCenter() == null ? 0.0 : building.getID().m_123331_(colony.getCenter()),
                        module.getRecipes().size(),
                        originalOrder.getOrDefault(building, Integer.MAX_VALUE),
                        building.getID().m_121878_());
                // The strict comparison keeps the earliest-found candidate when all four keys tie.
                if (best == null || compareDoCandidate(candidate, best) < 0)
                {
                    best = candidate;
                    bestBuilding = building;
                    bestModule = module;
                }
            }
        }

        return bestBuilding == targetBuilding && bestModule == targetModule;
    }

    /**
     * Orders candidates ascending by distance, then current recipe count, then registration order,
     * then position key, so the nearest and least-loaded workshop comes first. Example: distances
     * 10.0 and 10.0 with 3 and 7 recipes give -1, favouring the first.
     */
    private static int compareDoCandidate(final DoCandidate first, final DoCandidate second)
    {
        int result = Double.compare(first.distanceToTownHall(), second.distanceToTownHall());
        if (result != 0)
        {
            return result;
        }

        result = Integer.compare(first.recipeCount(), second.recipeCount());
        if (result != 0)
        {
            return result;
        }

        result = Integer.compare(first.originalOrder(), second.originalOrder());
        if (result != 0)
        {
            return result;
        }

        return Long.compare(first.positionKey(), second.positionKey());
    }

    /**
     * Returns null without a level that has a server, for non-Domum Ornamentum stacks and for
     * empty texture data. A container sized to the largest component count is filled with one
     * block item per component of the requested block, in component order, taken from the texture
     * data with Blocks.f_50016_ for unset components; the rest is set to ItemStack.f_41583_.
     * Architect's cutter recipes matching that container become the outputs.
     */
    public static RecipeStorage buildDoRecipeStorage(final Level level, final AbstractDOCraftingBuildingModule module, final ItemStack requestedStack)
    {
        if (level == null || level.m_7654_() == null)
        {
            return null;
        }

        final IMateriallyTexturedBlock block = DomumOrnamentumUtils.getBlock(requestedStack);
        final MaterialTextureData textureData = DomumOrnamentumUtils.getTextureData(requestedStack);
        if (block == null || textureData.isEmpty())
        {
            return null;
        }

        final SimpleContainer container = new SimpleContainer(MateriallyTexturedBlockManager.getInstance().getMaxTexturableComponentCount());
        int slot = 0;
        for (final IMateriallyTexturedBlockComponent component : block.getComponents())
        {
            final ItemStack componentBlock = new ItemStack(textureData.getTexturedComponents().getOrDefault(component.getId(), Blocks.f_50016_));
            container.m_6836_(slot, componentBlock);
            slot++;
        }

        for (; slot < container.m_6643_(); slot++)
        {
            container.m_6836_(slot, ItemStack.f_41583_);
        }

        final List<ArchitectsCutterRecipe> recipes = level.m_7654_().m_129894_()
                .m_44056_(ModRecipeTypes.ARCHITECTS_CUTTER.get(), container, level);
        // Without any matching cutter recipe there is nothing to learn, so null is returned.
        if (container.m_7983_() || recipes.isEmpty())
        {
            return null;
        }

        // Group the cutter results by component count; those matching the number of inputs become the outputs.
        final Map<Integer, List<Integer>> recipesByComponentCount = new HashMap<>();
        for (final ArchitectsCutterRecipe recipe : recipes)
        {
            // Results whose item is not a Domum Ornamentum block are left out of the grouping and
            // can never become an output.
            final ItemStack result = recipe.m_5874_(container, level.m_9598_()).m_41777_();
            final IMateriallyTexturedBlock resultBlock = DomumOrnamentumUtils.getBlock(result);
            if (resultBlock != null)
            {
                final int components = resultBlock.getComponents().size();
                // Entries record positions in the recipe list, so the first one for a given count
                // decides the primary output below.
                recipesByComponentCount.computeIfAbsent(components, ignored -> new ArrayList<>()).add(recipes.indexOf(recipe));
            }
        }

        final List<ItemStorage> inputs = new ArrayList<>();
        // Each non-empty slot becomes one input of count 1, so a two-component block with both
        // materials set gives two inputs.
        for (int i = 0; i < container.m_6643_(); i++)
        {
            final ItemStack atPos = container.m_8020_(i).m_41777_();
            if (!ItemStackUtils.isEmpty(atPos))
            {
                atPos.m_41764_(1);
                inputs.add(new ItemStorage(atPos));
            }
        }

        // Only results whose block has as many components as there are inputs are kept; with two
        // inputs, a single-component result is excluded, and if none match, null is returned.
        final List<Integer> inputIndices = recipesByComponentCount.get(inputs.size());
        if (inputIndices == null || inputIndices.isEmpty())
        {
            return null;
        }

        // The first kept result becomes the primary output and the others alternate outputs, each
        // recomputed against the same container.
        final List<ItemStack> additionalOutputs = new ArrayList<>();
        for (int i = 1; i < inputIndices.size(); i++)
        {
            additionalOutputs.add(recipes.get(inputIndices.get(i)).m_5874_(container, level.m_9598_()).m_41777_());
        }

        return RecipeStorage.builder()
                .withInputs(inputs)
                .withPrimaryOutput(recipes.get(inputIndices.get(0)).m_5874_(container, level.m_9598_()).m_41777_())
                .withAlternateOutputs(additionalOutputs)
                .withGridSize(3)
                .withRecipeType(com.minecolonies.api.crafting.ModRecipeTypes.MULTI_OUTPUT_ID)
                .build();
    }

    /**
     * Takes the first usable alternative of each input slot and drops empty slots, so a nine-slot
     * grid with four filled slots yields four inputs. Returns null when no slot has a usable stack
     * or the primary output is m_41619_; other recipe fields are copied across.
     */
    private static RecipeStorage buildRecipeStorage(final IGenericRecipe recipe)
    {
        final List<ItemStorage> inputs = new ArrayList<>();
        for (final List<ItemStack> slot : recipe.getInputs())
        {
            final ItemStack selected = firstUsableStack(slot);
            if (!selected.m_41619_())
            {
                inputs.add(new ItemStorage(selected.m_41777_()));
            }
        }
        if (inputs.isEmpty() || recipe.getPrimaryOutput().m_41619_())
        {
            return null;
        }

        return RecipeStorage.builder()
                .withRecipeId(recipe.getRecipeId())
                .withInputs(inputs)
                .withPrimaryOutput(recipe.getPrimaryOutput().m_41777_())
                .withAlternateOutputs(alternateOutputs(recipe))
                .withSecondaryOutputs(copyStacks(recipe.getAdditionalOutputs()))
                .withIntermediate(recipe.getIntermediate())
                .withGridSize(recipe.getGridSize())
                .withLootTable(recipe.getLootTable())
                .withRequiredTool(recipe.getRequiredTool())
                .build();
    }

    /**
     * Needs exactly one selection per recipe input slot; every selection must be non-empty and
     * match one of that slot's alternatives by sameStackDefinition, otherwise the whole result is
     * null, so each recipe slot needs at least one alternative. Accepted selections are copied
     * with their count forced to 1.
     */
    public static RecipeStorage buildRecipeStorageForSelections(final IGenericRecipe recipe, final List<ItemStack> selectedInputs)
    {
        if (recipe == null || recipe.getPrimaryOutput().m_41619_()
                || selectedInputs == null || selectedInputs.size() != recipe.getInputs().size())
        {
            return null;
        }

        final List<ItemStorage> inputs = new ArrayList<>();
        for (int index = 0; index < recipe.getInputs().size(); index++)
        {
            final ItemStack selected = selectedInputs.get(index);
            if (selected == null || selected.m_41619_() || !containsEquivalentStack(recipe.getInputs().get(index), selected))
            {
                return null;
            }

            final ItemStack concrete = selected.m_41777_();
            concrete.m_41764_(1);
            inputs.add(new ItemStorage(concrete));
        }

        return RecipeStorage.builder()
                .withRecipeId(recipe.getRecipeId())
                .withInputs(inputs)
                .withPrimaryOutput(recipe.getPrimaryOutput().m_41777_())
                .withAlternateOutputs(alternateOutputs(recipe))
                .withSecondaryOutputs(copyStacks(recipe.getAdditionalOutputs()))
                .withIntermediate(recipe.getIntermediate())
                .withGridSize(recipe.getGridSize())
                .withLootTable(recipe.getLootTable())
                .withRequiredTool(recipe.getRequiredTool())
                .build();
    }

    /**
     * Rebuilds the storage with every field except the recipe id, copying non-empty raw inputs
     * with amounts raised to at least 1; returns null if the primary output is m_41619_ or no
     * inputs remain.
     */
    private static RecipeStorage withoutRecipeSource(final RecipeStorage source)
    {
        if (source == null || source.getPrimaryOutput().m_41619_())
        {
            return null;
        }

        final List<ItemStorage> inputs = new ArrayList<>();
        for (final ItemStorage input : source.getInput())
        {
            if (input != null && !input.getItemStack().m_41619_())
            {
                inputs.add(new ItemStorage(input.getItemStack().m_41777_(), Math.max(1, input.getAmount())));
            }
        }
        if (inputs.isEmpty())
        {
            return null;
        }

        return RecipeStorage.builder()
                .withInputs(inputs)
                .withPrimaryOutput(source.getPrimaryOutput().m_41777_())
                .withAlternateOutputs(copyStacks(source.getAlternateOutputs()))
                .withSecondaryOutputs(copyStacks(source.getSecondaryOutputs()))
                .withIntermediate(source.getIntermediate())
                .withGridSize(source.getGridSize())
                .withLootTable(source.getLootTable())
                .withRequiredTool(source.getRequiredTool())
                .build();
    }

    /**
     * The storage is turned back into a GenericRecipe so the module's own compatibility rule
     * decides; any RuntimeException during conversion or checking is logged at debug level and
     * treated as incompatible.
     */
    private static boolean isCompatibleForNormalTeaching(final AbstractCraftingBuildingModule module, final RecipeStorage storage)
    {
        if (module == null || storage == null)
        {
            return false;
        }

        try
        {
            return module.isRecipeCompatible(GenericRecipe.builder(storage).build());
        }
        catch (final RuntimeException exception)
        {
            AutoRecipesMod.LOGGER.debug("{} Could not validate terminal recipe compatibility", LOG_PREFIX, exception);
            return false;
        }
    }

    /**
     * Slots with the same set of alternatives are grouped and one alternative is chosen per group,
     * so all slots of a group hold the same item. Example: slots 0 and 1 accept A or B and slot 2
     * accepts C, giving two variants, A A C and B B C, rather than four mixed ones.
     */
    private static List<RecipeStorage> buildRecipeStorageVariants(final IGenericRecipe recipe, final int maxCandidates)
    {
        if (maxCandidates <= 0 || recipe.getInputs().isEmpty() || recipe.getPrimaryOutput().m_41619_())
        {
            return List.of();
        }

        final List<SlotGroup> groups = groupEquivalentSlots(recipe.getInputs());
        if (groups.isEmpty())
        {
            return List.of();
        }

        final List<RecipeStorage> storages = new ArrayList<>();
        buildVariantRecursive(recipe, groups, 0, new LinkedHashMap<>(), storages, maxCandidates);
        return storages;
    }

    /**
     * Depth-first walk over the groups, building the cartesian product of their alternatives until
     * maxCandidates storages exist. At the last group a storage is built with inputs in slot
     * order, skipping slots without a selection.
     */
    private static void buildVariantRecursive(
      final IGenericRecipe recipe,
      final List<SlotGroup> groups,
      final int groupIndex,
      final Map<Integer, ItemStack> selections,
      final List<RecipeStorage> storages,
      final int maxCandidates)
    {
        if (storages.size() >= maxCandidates)
        {
            return;
        }

        // Slots left unselected come from inputs with no usable alternatives, so they are left out
        // of the inputs.
        if (groupIndex >= groups.size())
        {
            final List<ItemStorage> inputs = new ArrayList<>();
            for (int slot = 0; slot < recipe.getInputs().size(); slot++)
            {
                final ItemStack selected = selections.getOrDefault(slot, ItemStack.f_41583_);
                if (!selected.m_41619_())
                {
                    inputs.add(new ItemStorage(selected.m_41777_()));
                }
            }
            if (!inputs.isEmpty())
            {
                storages.add(RecipeStorage.builder()
                        .withRecipeId(recipe.getRecipeId())
                        .withInputs(inputs)
                        .withPrimaryOutput(recipe.getPrimaryOutput().m_41777_())
                        .withAlternateOutputs(alternateOutputs(recipe))
                        .withSecondaryOutputs(copyStacks(recipe.getAdditionalOutputs()))
                        .withIntermediate(recipe.getIntermediate())
                        .withGridSize(recipe.getGridSize())
                        .withLootTable(recipe.getLootTable())
                        .withRequiredTool(recipe.getRequiredTool())
                        .build());
            }
            return;
        }

        final SlotGroup group = groups.get(groupIndex);
        for (final ItemStack alternative : group.alternatives())
        {
            for (final int slot : group.slots())
            {
                selections.put(slot, alternative);
            }
            buildVariantRecursive(recipe, groups, groupIndex + 1, selections, storages, maxCandidates);
            // Backtracking: the group's slots are cleared after each branch so later alternatives
            // do not inherit this choice.
            for (final int slot : group.slots())
            {
                selections.remove(slot);
            }
            // Checking the limit after each branch stops the loop as soon as a deeper call filled
            // the list.
            if (storages.size() >= maxCandidates)
            {
                return;
            }
        }
    }

    /**
     * Groups input slots whose deduplicated alternatives have the same sorted signature, so
     * alternative order within a slot does not matter. Slots with no usable alternatives are
     * skipped, and group order follows the first slot seen, as does the alternatives list kept for
     * each group.
     */
    private static List<SlotGroup> groupEquivalentSlots(final List<List<ItemStack>> recipeInputs)
    {
        final Map<String, SlotGroupBuilder> grouped = new LinkedHashMap<>();
        for (int slot = 0; slot < recipeInputs.size(); slot++)
        {
            final List<ItemStack> alternatives = uniqueAlternatives(recipeInputs.get(slot));
            if (alternatives.isEmpty())
            {
                continue;
            }
            final String signature = alternativesSignature(alternatives);
            grouped.computeIfAbsent(signature, ignored -> new SlotGroupBuilder(alternatives)).slots.add(slot);
        }

        final List<SlotGroup> groups = new ArrayList<>();
        for (final SlotGroupBuilder builder : grouped.values())
        {
            groups.add(new SlotGroup(List.copyOf(builder.slots), builder.alternatives));
        }
        return groups;
    }

    /**
     * Copies non-empty stacks, keeping the first stack for each signature in original order; a
     * null list yields an empty list.
     */
    private static List<ItemStack> uniqueAlternatives(final List<ItemStack> alternatives)
    {
        if (alternatives == null)
        {
            return List.of();
        }

        final Map<String, ItemStack> unique = new LinkedHashMap<>();
        for (final ItemStack stack : alternatives)
        {
            if (stack != null && !stack.m_41619_())
            {
                unique.putIfAbsent(stackSignature(stack), stack.m_41777_());
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Returns the stack itself rather than a copy, so callers copy before storing it;
     * ItemStack.f_41583_ stands for no usable stack.
     */
    private static ItemStack firstUsableStack(final List<ItemStack> alternatives)
    {
        if (alternatives == null)
        {
            return ItemStack.f_41583_;
        }
        for (final ItemStack stack : alternatives)
        {
            if (stack != null && !stack.m_41619_())
            {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * True when any alternative matches the selection by sameStackDefinition; a null list matches
     * nothing.
     */
    private static boolean containsEquivalentStack(final List<ItemStack> alternatives, final ItemStack selected)
    {
        if (alternatives == null)
        {
            return false;
        }
        for (final ItemStack alternative : alternatives)
        {
            if (sameStackDefinition(alternative, selected))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every multi-output except those equal to the primary output by sameStackDefinition,
     * so the primary is not listed twice.
     */
    private static List<ItemStack> alternateOutputs(final IGenericRecipe recipe)
    {
        final List<ItemStack> outputs = new ArrayList<>();
        for (final ItemStack output : recipe.getAllMultiOutputs())
        {
            if (!sameStackDefinition(output, recipe.getPrimaryOutput()))
            {
                outputs.add(output.m_41777_());
            }
        }
        return outputs;
    }

    /**
     * Copies only non-null stacks that are not m_41619_, so emptied entries disappear from the
     * result.
     */
    private static List<ItemStack> copyStacks(final List<ItemStack> stacks)
    {
        final List<ItemStack> copies = new ArrayList<>();
        for (final ItemStack stack : stacks)
        {
            if (stack != null && !stack.m_41619_())
            {
                copies.add(stack.m_41777_());
            }
        }
        return copies;
    }

    /**
     * A recipe matches when the requested stack equals its primary output or any of its
     * multi-outputs by sameStackDefinition.
     */
    private static boolean recipeOutputsMatch(final IGenericRecipe recipe, final ItemStack requestedStack)
    {
        if (sameStackDefinition(recipe.getPrimaryOutput(), requestedStack))
        {
            return true;
        }

        for (final ItemStack output : recipe.getAllMultiOutputs())
        {
            if (sameStackDefinition(output, requestedStack))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks up the stack's signature among the cached primary and alternate output signatures of
     * the module's recipes; secondary outputs are not included. Null modules and null or m_41619_
     * stacks answer false.
     */
    public static boolean moduleAlreadyKnows(final AbstractCraftingBuildingModule module, final ItemStack requestedStack)
    {
        if (module == null || requestedStack == null || requestedStack.m_41619_())
        {
            return false;
        }
        return knownOutputsOf(module).contains(stackSignature(requestedStack));
    }

    /**
     * Drops the cached outputs, then, when the module exposes its building through the accessor
     * and that building has a colony, notifies the cycle detector and the recipe selection
     * optimizer for that colony.
     */
    public static void invalidateModuleKnownOutputs(final AbstractCraftingBuildingModule module)
    {
        if (module == null)
        {
            return;
        }
        KNOWN_OUTPUT_CACHES.remove(module);
        final IBuilding building = module instanceof AbstractCraftingBuildingModuleAccessor accessor
                ? accessor.autoRecipes$getBuilding() : null;
        if (building != null && building.getColony() != null)
        {
            LightweightCycleDetector.onModuleRecipesChanged(building.getColony(), module);
            RecipeSelectionOptimizer.invalidateFor(building.getColony());
        }
    }

    /**
     * Reuses the cached set only when the fingerprint of the module's current token list matches;
     * otherwise each token is resolved through the colony recipe manager, unresolved tokens are
     * skipped, and the primary and alternate output signatures are gathered. An immutable copy is
     * cached while the freshly built set is returned to this caller.
     */
    private static Set<String> knownOutputsOf(final AbstractCraftingBuildingModule module)
    {
        final List<IToken<?>> recipes = module.getRecipes();
        final String fingerprint = fingerprint(recipes);
        final KnownOutputCache cached = KNOWN_OUTPUT_CACHES.get(module);
        if (cached != null && cached.fingerprint().equals(fingerprint))
        {
            return cached.outputs();
        }

        final Set<String> outputs = new HashSet<>();
        for (final IToken<?> token : recipes)
        {
            final IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipes().get(token);
            if (storage == null)
            {
                continue;
            }
            if (!storage.getPrimaryOutput().m_41619_())
            {
                outputs.add(stackSignature(storage.getPrimaryOutput()));
            }
            for (final ItemStack output : storage.getAlternateOutputs())
            {
                if (!output.m_41619_())
                {
                    outputs.add(stackSignature(output));
                }
            }
        }
        KNOWN_OUTPUT_CACHES.put(module, new KnownOutputCache(fingerprint, Set.copyOf(outputs)));
        return outputs;
    }

    /**
     * Joins the tokens' string forms with '|', so adding, removing or reordering tokens changes
     * the fingerprint and forces a rebuild; 24 characters per token is only a capacity estimate.
     */
    private static String fingerprint(final List<IToken<?>> recipes)
    {
        final StringBuilder builder = new StringBuilder(recipes.size() * 24);
        for (final IToken<?> token : recipes)
        {
            builder.append(token).append('|');
        }
        return builder.toString();
    }

    /**
     * Immutable pairing of the token fingerprint with the output signatures derived from it.
     */
    private record KnownOutputCache(String fingerprint, Set<String> outputs)
    {
    }

    /**
     * True when any ready crafting module in an eligible building, which CraftingScopeService
     * treats as usable colony-wide, already produces the stack; modules outside that scope do not
     * count.
     */
    public static boolean colonyAlreadyKnows(final IRegisteredStructureManager buildingManager, final ItemStack requestedStack)
    {
        if (buildingManager == null || requestedStack == null || requestedStack.m_41619_())
        {
            return false;
        }

        for (final IBuilding building : buildingManager.getBuildings().values())
        {
            if (!isEligibleBuilding(building))
            {
                continue;
            }
            for (final ICraftingBuildingModule rawModule : building.getModulesByType(ICraftingBuildingModule.class))
            {
                if (rawModule instanceof AbstractCraftingBuildingModule module
                        && isModuleReady(module)
                        && CraftingScopeService.isColonyWideUsable(building, module)
                        && moduleAlreadyKnows(module, requestedStack))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares the candidate's storageSignature with that of every recipe the module holds; known
     * storages that are not RecipeStorage instances never match. The comparison is a linear scan
     * without caching.
     */
    public static boolean moduleAlreadyKnowsStorage(final AbstractCraftingBuildingModule module, final RecipeStorage candidate)
    {
        if (candidate == null)
        {
            return false;
        }

        final String candidateSignature = storageSignature(candidate);
        for (final IToken<?> token : module.getRecipes())
        {
            final IRecipeStorage known = IColonyManager.getInstance().getRecipeManager().getRecipes().get(token);
            if (known instanceof RecipeStorage knownStorage && storageSignature(knownStorage).equals(candidateSignature))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true the first time a given colony, request, building, module and stack combination
     * is seen and false afterwards, until the set overflows its limit and is emptied.
     */
    private static boolean markOffered(
      final IColony colony,
      final IRequest<?> request,
      final IBuilding building,
      final AbstractCraftingBuildingModule module,
      final ItemStack stack)
    {
        final String key = colony.getID()
                + "|"
                + request.getId()
                + "|"
                + building.getID().m_121878_()
                + "|"
                + module.getProducer().getRuntimeID()
                + "|"
                + stackSignature(stack);

        if (!OFFERED_KEYS.add(key))
        {
            return false;
        }

        if (OFFERED_KEYS.size() > OFFER_CACHE_LIMIT)
        {
            OFFERED_KEYS.clear();
            OFFERED_KEYS.add(key);
        }
        return true;
    }

    /**
     * Prefers the crafting job's translated name, then the building's custom name as literal text,
     * then the building type's translated name, and finally a fixed fallback key.
     */
    private static Component describeWorkerOrBuilding(final IBuilding building, final AbstractCraftingBuildingModule module)
    {
        final IJob<?> job = module.getCraftingJob();
        if (job != null && job.getJobRegistryEntry() != null)
        {
            return Component.m_237115_(job.getJobRegistryEntry().getTranslationKey());
        }

        if (building != null && building.getCustomName() != null && !building.getCustomName().isEmpty())
        {
            return Component.m_237113_(building.getCustomName());
        }

        if (building != null && building.getBuildingType() != null)
        {
            return Component.m_237115_(building.getBuildingType().getTranslationKey());
        }

        return Component.m_237115_("message.auto_recipes.unknown_workshop");
    }

    /**
     * Same priority as describeWorkerOrBuilding except that a custom name is skipped, since only a
     * translation key can be returned.
     */
    private static String describeWorkerOrBuildingKey(final IBuilding building, final AbstractCraftingBuildingModule module)
    {
        final IJob<?> job = module.getCraftingJob();
        if (job != null && job.getJobRegistryEntry() != null)
        {
            return job.getJobRegistryEntry().getTranslationKey();
        }
        if (building != null && building.getBuildingType() != null)
        {
            return building.getBuildingType().getTranslationKey();
        }
        return "message.auto_recipes.unknown_workshop";
    }

    /**
     * Null or m_41619_ stacks are never equal. A first comparison uses
     * compareItemStacksIgnoreStackSize with the given flags; if it fails and either stack carries
     * a BlockStateTag entry, both are compared again without that entry, so stacks differing only
     * in placement state match.
     */
    public static boolean sameStackDefinition(final ItemStack first, final ItemStack second)
    {
        if (first == null || second == null || first.m_41619_() || second.m_41619_())
        {
            return false;
        }

        if (ItemStackUtils.compareItemStacksIgnoreStackSize(first, second, true, true, false, true))
        {
            return true;
        }

        if (!hasPlacementState(first) && !hasPlacementState(second))
        {
            return false;
        }

        final ItemStack normalizedFirst = withoutPlacementState(first);
        final ItemStack normalizedSecond = withoutPlacementState(second);
        return ItemStackUtils.compareItemStacksIgnoreStackSize(normalizedFirst, normalizedSecond, true, true, false, true);
    }

    /**
     * Builds "<item registry key>#<m_41773_ value>#<m_41783_ text>" from the stack without its
     * BlockStateTag entry; String.valueOf turns a missing m_41783_ value into the text "null"
     * instead of failing.
     */
    public static String stackSignature(final ItemStack stack)
    {
        final ItemStack normalized = withoutPlacementState(stack);
        final ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(normalized.m_41720_());
        return itemId + "#" + normalized.m_41773_() + "#" + String.valueOf(normalized.m_41783_());
    }

    /**
     * Requires m_41782_ to hold and the m_41783_ value to contain the BlockStateTag key.
     */
    private static boolean hasPlacementState(final ItemStack stack)
    {
        return stack != null && !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("BlockStateTag");
    }

    /**
     * Returns the same instance when there is nothing to strip, so callers must not modify the
     * result; null becomes ItemStack.f_41583_, and only stacks carrying the entry are copied
     * before removal.
     */
    private static ItemStack withoutPlacementState(final ItemStack stack)
    {
        if (stack == null || stack.m_41619_() || !hasPlacementState(stack))
        {
            return stack == null ? ItemStack.f_41583_ : stack;
        }

        final ItemStack normalized = stack.m_41777_();
        normalized.m_41749_("BlockStateTag");
        return normalized;
    }

    /**
     * Sorting the signatures makes [A, B] and [B, A] produce the same key, which lets
     * groupEquivalentSlots merge such slots.
     */
    private static String alternativesSignature(final List<ItemStack> alternatives)
    {
        final List<String> parts = new ArrayList<>();
        for (final ItemStack alternative : alternatives)
        {
            parts.add(stackSignature(alternative));
        }
        Collections.sort(parts);
        return String.join("|", parts);
    }

    /**
     * Produces "<output signature><-" followed by sorted "<input signature>x<amount>" parts joined
     * with '+'. Example: output P with inputs B x1 and A x2 gives P<-Ax2+Bx1 using full
     * signatures. Alternate and secondary outputs, tools and recipe id are not included, so
     * storages differing only in those are treated as identical.
     */
    public static String storageSignature(final RecipeStorage storage)
    {
        final List<String> parts = new ArrayList<>();
        for (final ItemStorage input : storage.getCleanedInput())
        {
            parts.add(stackSignature(input.getItemStack()) + "x" + input.getAmount());
        }
        Collections.sort(parts);
        return stackSignature(storage.getPrimaryOutput()) + "<-" + String.join("+", parts);
    }

    /**
     * moduleId carries the producer runtime ID and requestedOutput a copy of the requested stack.
     */
    public record NormalRecipeCandidateData(int moduleId, ItemStack requestedOutput, RecipeStorage storage)
    {
    }

    /**
     * Same shape as the generic-recipe candidate, holding a cutter-built storage for a Domum
     * Ornamentum module.
     */
    public record DoRecipeCandidateData(int moduleId, ItemStack requestedOutput, RecipeStorage storage)
    {
    }

    /**
     * Only the four numeric fields take part in ranking; building and module are kept for
     * reference.
     */
    private record DoCandidate(
      IBuilding building,
      AbstractDOCraftingBuildingModule module,
      double distanceToTownHall,
      int recipeCount,
      int originalOrder,
      long positionKey)
    {
    }

    /**
     * Mutable accumulator for one signature: slot indices are appended as matching slots are
     * found, and the alternatives come from the first such slot.
     */
    private static final class SlotGroupBuilder
    {
        private final List<Integer> slots = new ArrayList<>();
        private final List<ItemStack> alternatives;

        private SlotGroupBuilder(final List<ItemStack> alternatives)
        {
            this.alternatives = alternatives;
        }
    }

    /**
     * Immutable result of grouping: slots share the alternatives list, and buildVariantRecursive
     * assigns one alternative to all of them at once.
     */
    private record SlotGroup(List<Integer> slots, List<ItemStack> alternatives)
    {
    }
}
