/*
 * Answers a client's request for recipes that one building could be taught to fulfil open colony
 * requests, and stores each offered recipe server-side under a random id. handle defers the work
 * to the server's work queue. There, sendCandidates checks the colony and the player's permission,
 * then collects requested stacks from reachable requests. For each distinct output not yet known,
 * it ranks every eligible module in the colony with findBestNormalCandidate and compareCandidate,
 * and offers recipes only when the winner is the target building. The static CACHE ties the
 * reply's ids to stored RecipeStorage, which other package code reads and removes through the
 * package-private accessors.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.ColonyRequestCollector;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.autorecipes.NormalRecipePolicy;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.autorecipes.bridge.CraftingScopeService;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;
import com.minecolonies.core.colony.crafting.RecipeAnalyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public record RequestNormalRecipesMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos, boolean vanillaEquipmentOnly) {
    /**
     * Passed to findNormalTeachingCandidates as the per-output limit, so one requested item
     * contributes at most 48 recipe variants.
     */
    private static final int MAX_CANDIDATES_PER_OUTPUT = 48;
    /**
     * Once the reply holds 160 candidates, it is sent at once, and any outputs not yet visited are
     * not offered in this reply.
     */
    private static final int MAX_TOTAL_CANDIDATES = 160;
    /**
     * Upper bound on CACHE; trimCache evicts the oldest entries beyond 4096.
     */
    private static final int CACHE_LIMIT = 4096;
    /**
     * Insertion-ordered, so the first key is always the oldest entry, which trimCache relies on.
     * It is static and shared by every player and colony.
     */
    private static final Map<UUID, CachedRecipe> CACHE = new LinkedHashMap<>();

    /**
     * Writes the dimension, colony id, position and flag; decode must read them back in exactly
     * this order.
     */
    public static void encode(final RequestNormalRecipesMessage message, final FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        buf.writeBoolean(message.vanillaEquipmentOnly);
    }

    public static RequestNormalRecipesMessage decode(final FriendlyByteBuf buf) {
        return new RequestNormalRecipesMessage(buf.m_130281_(), buf.readInt(), buf.m_130135_(), buf.readBoolean());
    }

    /**
     * The work runs later on the main thread, and the sender is read inside the lambda; the packet
     * is marked handled straight away, before that work runs.
     */
    public static void handle(final RequestNormalRecipesMessage message, final Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> sendCandidates(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    static CachedRecipe getCached(final UUID id) {
        return CACHE.get(id);
    }

    static void removeCached(final UUID id) {
        if (id != null) {
            CACHE.remove(id);
        }
    }

    static void clearCache() {
        CACHE.clear();
    }

    /**
     * Both the colony id and the dimension must match, so a colony with the same id in another
     * dimension keeps its entries.
     */
    static void invalidateFor(final ResourceLocation dimension, final int colonyId) {
        CACHE.entrySet().removeIf(entry -> entry.getValue().colonyId() == colonyId && entry.getValue().dimension().equals(dimension));
    }

    /**
     * Apart from a null player, every path sends exactly one NormalRecipeCandidatesMessage;
     * failures answer with an empty list so the client is not left waiting.
     */
    private static void sendCandidates(final RequestNormalRecipesMessage message, final ServerPlayer player) {
        if (player == null) {
            return;
        }

        final ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, message.dimension);
        final IColony colony = IColonyManager.getInstance().getColonyByDimension(message.colonyId, dimensionKey);
        if (colony == null || !colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
            AutoRecipeNetwork.sendToPlayer(new NormalRecipeCandidatesMessage(message.dimension, message.colonyId, message.buildingPos, List.of()), player);
            return;
        }

        final IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
        final IBuilding targetBuilding = buildingManager == null ? null : buildingManager.getBuilding(message.buildingPos);
        // The server is required because the recipe manager is taken from it on the next line.
        if (targetBuilding == null || colony.getWorld() == null || colony.getWorld().m_7654_() == null) {
            AutoRecipeNetwork.sendToPlayer(new NormalRecipeCandidatesMessage(message.dimension, message.colonyId, message.buildingPos, List.of()), player);
            return;
        }

        final RecipeManager recipeManager = colony.getWorld().m_7654_().m_129894_();
        // An empty cached map is treated as not built yet, and the map is rebuilt from the recipe
        // manager for this call only; nothing is stored back here.
        final Map<CraftingType, List<IGenericRecipe>> vanillaRecipes = TerminalTeachingSnapshotCache.getCachedVanillaRecipes(recipeManager);
        final boolean builtVanillaRecipes = !vanillaRecipes.isEmpty();
        final Map<CraftingType, List<IGenericRecipe>> effectiveVanillaRecipes = builtVanillaRecipes
            ? vanillaRecipes
            : RecipeAnalyzer.buildVanillaRecipesMap(recipeManager, colony.getWorld());
        // Records each building's position in the manager's iteration order, for use as the fourth
        // tie-breaker. Null entries are skipped without using up an index.
        final Map<IBuilding, Integer> originalOrder = new HashMap<>();
        int order = 0;
        for (final IBuilding building : buildingManager.getBuildings().values()) {
            if (building != null) {
                originalOrder.put(building, order++);
            }
        }

        final List<NormalRecipeCandidate> result = new ArrayList<>();
        // seen drops repeated output-plus-inputs pairs across all outputs. scheduledOutputs
        // ensures an item requested by several requests is handled once.
        final Set<String> seen = new HashSet<>();
        final Set<String> scheduledOutputs = new HashSet<>();
        for (final ItemStack requestedStack : collectRequestedStacks(colony, buildingManager)) {
            if (!scheduledOutputs.add(RemoteTeachingService.stackSignature(requestedStack))) {
                continue;
            }

            if (RemoteTeachingService.colonyAlreadyKnows(buildingManager, requestedStack)) {
                continue;
            }

            // Ranking covers the whole colony, so an output is offered only to the building that
            // would win it. Outputs the player dismissed for this building are skipped.
            final Candidate best = findBestNormalCandidate(colony, buildingManager, requestedStack, effectiveVanillaRecipes, originalOrder);
            if (best == null || best.building() != targetBuilding || DismissTerminalRequestMessage.isDismissed(player, colony.getWorld(), colony.getDimension().m_135782_(), colony.getID(), targetBuilding.getID(), requestedStack)) {
                continue;
            }

            final AbstractCraftingBuildingModule module = best.module();
            List<RemoteTeachingService.NormalRecipeCandidateData> candidates = RemoteTeachingService.findNormalTeachingCandidates(module, requestedStack, effectiveVanillaRecipes, MAX_CANDIDATES_PER_OUTPUT, colony.getWorld(), recipe -> true);

            for (final RemoteTeachingService.NormalRecipeCandidateData candidate : candidates) {
                final RecipeStorage storage = candidate.storage();
                final List<ItemStack> inputs = storage.getCleanedInput().stream().map(input -> input.getItemStack().m_41777_()).toList();
                // With the flag set, only non-vanilla equipment outputs are dropped; non-equipment
                // recipes always pass.
                if (message.vanillaEquipmentOnly
                    && NormalRecipePolicy.classify(candidate.requestedOutput(), inputs) == NormalRecipePolicy.Category.EQUIPMENT
                    && !NormalRecipePolicy.isVanillaEquipment(candidate.requestedOutput())) {
                    continue;
                }

                // The key joins the output signature with the string form of the cleaned input
                // list.
                final String key = RemoteTeachingService.stackSignature(candidate.requestedOutput()) + "|" + storage.getCleanedInput();
                if (!seen.add(key)) {
                    continue;
                }

                // The client gets only this id; the RecipeStorage stays in CACHE until it is
                // removed, invalidated or evicted.
                final UUID id = UUID.randomUUID();
                CACHE.put(id, new CachedRecipe(message.dimension, message.colonyId, message.buildingPos, candidate.moduleId(), candidate.requestedOutput().m_41777_(), storage));
                // Trims after every insert, so the size never exceeds the limit after this call:
                // at 4096 entries, a put reaches 4097 and the single oldest entry is removed.
                trimCache();
                result.add(new NormalRecipeCandidate(id, candidate.moduleId(), candidate.requestedOutput().m_41777_(), inputs, storage.getRecipeSource() == null ? "" : storage.getRecipeSource().toString()));
                if (result.size() >= MAX_TOTAL_CANDIDATES) {
                    AutoRecipeNetwork.sendToPlayer(new NormalRecipeCandidatesMessage(message.dimension, message.colonyId, message.buildingPos, result), player);
                    return;
                }
            }
        }

        AutoRecipeNetwork.sendToPlayer(new NormalRecipeCandidatesMessage(message.dimension, message.colonyId, message.buildingPos, result), player);
    }

    /**
     * Deduplicates by request id plus stack signature. A stack repeated inside one request
     * collapses to one entry, but the same stack in two requests yields two entries, which
     * sendCandidates later merges through scheduledOutputs. Stacks are copied before being
     * returned.
     */
    private static List<ItemStack> collectRequestedStacks(final IColony colony, final IRegisteredStructureManager buildingManager) {
        final List<ItemStack> stacks = new ArrayList<>();
        final Set<String> seenStacksPerRequest = new HashSet<>();
        for (final ColonyRequestCollector.RequestNode node : ColonyRequestCollector.collectReachableRequests(colony, buildingManager)) {
            final IRequest<?> request = node.request();
            for (final ItemStack stack : RemoteTeachingService.extractRequestedStacks(request)) {
                final String key = request.getId() + "|" + RemoteTeachingService.stackSignature(stack);
                if (seenStacksPerRequest.add(key)) {
                    stacks.add(stack.m_41777_());
                }
            }
        }

        return stacks;
    }

    /**
     * Returns null when no module qualifies. A module must be a non-DO
     * AbstractCraftingBuildingModule that is ready, operational, not already able to make the
     * stack, and able to supply a teachable recipe; the minimum by compareCandidate is kept.
     */
    private static Candidate findBestNormalCandidate(final IColony colony,
        final IRegisteredStructureManager buildingManager,
        final ItemStack requestedStack,
        final Map<CraftingType, List<IGenericRecipe>> vanillaRecipes,
        final Map<IBuilding, Integer> originalOrder) {
        Candidate best = null;
        for (final IBuilding building : buildingManager.getBuildings().values()) {
            if (!RemoteTeachingService.isEligibleBuilding(building)) {
                continue;
            }

            for (final ICraftingBuildingModule rawModule : building.getModulesByType(ICraftingBuildingModule.class)) {
                if (!(rawModule instanceof AbstractCraftingBuildingModule module)
                    || module instanceof AbstractDOCraftingBuildingModule
                    || !RemoteTeachingService.isModuleReady(module)
                    || !CraftingScopeService.isTeachingTargetOperational(building, module)
                    || RemoteTeachingService.moduleAlreadyKnows(module, requestedStack)) {
                    continue;
                }

                final IGenericRecipe recipe = RemoteTeachingService.findNormalTeachingRecipe(module, requestedStack, vanillaRecipes, colony.getWorld(), candidate -> true);
                if (recipe == null) {
                    continue;
                }

                // A building missing from originalOrder gets Integer.MAX_VALUE, so it loses every
                // tie at that step.
                final Candidate candidate = new Candidate(
                    building,
                    module,
                    NormalRecipePolicy.suitabilityScore(building, module, requestedStack, recipe),
                    distanceToTownHall(colony, building),
                    module.getRecipes().size(),
                    originalOrder.getOrDefault(building, Integer.MAX_VALUE),
                    building.getID().m_121878_());
                // Strict less-than keeps the earlier candidate on a full tie, such as two modules
                // of the same building, so the first module iterated wins.
                if (best == null || compareCandidate(candidate, best) < 0) {
                    best = candidate;
                }
            }
        }

        return best;
    }

    private static double distanceToTownHall(final IColony colony, final IBuilding building) {
        // Returns 0 for every building when the colony has no center, which leaves the decision to
        // the later tie-breakers.
        return colony.getCenter() == null ? 0.0D : building.getID().m_123331_(colony.getCenter());
    }

    /**
     * Ascending lexicographic order: a lower suitability score wins first, then a shorter
     * distance, fewer known recipes, an earlier manager position and a smaller position key. For
     * example, equal scores of 3 with distances 100 and 400 return a negative value, so the first
     * candidate is preferred.
     */
    private static int compareCandidate(final Candidate first, final Candidate second) {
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

    private static void trimCache() {
        while (CACHE.size() > CACHE_LIMIT) {
            final UUID first = CACHE.keySet().iterator().next();
            CACHE.remove(first);
        }
    }

    /**
     * Holds a snapshot of the ranking keys taken when the candidate is built, so compareCandidate
     * does no further lookups.
     */
    private record Candidate(IBuilding building,
        AbstractCraftingBuildingModule module,
        int suitabilityScore,
        double distanceToTownHall,
        int recipeCount,
        int originalOrder,
        long positionKey) {
    }

    /**
     * Holds enough to find the building and module again and the storage to teach; invalidateFor
     * matches entries on dimension and colonyId.
     */
    public record CachedRecipe(ResourceLocation dimension, int colonyId, BlockPos buildingPos, int moduleId, ItemStack requestedOutput, RecipeStorage storage) {
    }
}
