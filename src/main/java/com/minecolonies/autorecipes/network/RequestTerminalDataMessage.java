/*
 * Builds and sends the recipe terminal's landing overview: one list of per-building entries
 * covering every colony in the player's dimension where they may manage huts. A client request is
 * decoded here, and its vanilla-equipment filter is stored per player UUID so the one- and
 * two-argument sendTerminalData overloads can reuse it later. Each colony is summarised from its
 * cached teaching snapshot when one exists, or from raw open request counts otherwise, and each
 * colony contributes at most MAX_ENTRIES entries. The Candidate helpers rank buildings and modules
 * that could learn a requested item, using compareCandidate as the shared ordering.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.AutoRecipesMod;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.autorecipes.NormalRecipePolicy;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.autorecipes.bridge.CraftingScopeService;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record RequestTerminalDataMessage(boolean forceRefresh, boolean vanillaEquipmentOnly) {
    /**
     * Cap applied separately inside each colony builder, so the message as a whole can carry more
     * than this many entries when several colonies qualify.
     */
    private static final int MAX_ENTRIES = 256;
    /**
     * Last filter choice per player UUID; written by handle through rememberVanillaEquipmentOnly,
     * read by vanillaEquipmentOnlyFor, removed by clearFor.
     */
    private static final Map<UUID, Boolean> VANILLA_EQUIPMENT_FILTERS = new HashMap<>();

    /**
     * Writes the two flags in the same order decode reads them back; changing one side without the
     * other swaps the flags.
     */
    public static void encode(RequestTerminalDataMessage message, FriendlyByteBuf buf) {
        buf.writeBoolean(message.forceRefresh);
        buf.writeBoolean(message.vanillaEquipmentOnly);
    }

    public static RequestTerminalDataMessage decode(FriendlyByteBuf buf) {
        return new RequestTerminalDataMessage(buf.readBoolean(), buf.readBoolean());
    }

    /**
     * The work is queued for the server thread, and the packet is marked handled right away.
     * Inside it the filter is stored first, so later refreshes that use the shorter overloads see
     * the new value. Then the overview is sent at once, and after that the scheduler is given the
     * same flags.
     */
    public static void handle(RequestTerminalDataMessage message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            rememberVanillaEquipmentOnly(player, message.vanillaEquipmentOnly);
            sendTerminalData(player, message.forceRefresh, message.vanillaEquipmentOnly);
            TerminalOnDemandScheduler.enqueue(player, message.vanillaEquipmentOnly, message.forceRefresh);
        });
        context.get().setPacketHandled(true);
    }

    /**
     * Refresh without forcing, using whatever filter this player last asked for (false if none
     * stored).
     */
    static void sendTerminalData(ServerPlayer player) {
        sendTerminalData(player, false, vanillaEquipmentOnlyFor(player));
    }

    static void sendTerminalData(ServerPlayer player, boolean forceRefresh) {
        sendTerminalData(player, forceRefresh, vanillaEquipmentOnlyFor(player));
    }

    /**
     * A failure in one colony is logged and skipped, so the other colonies still reach the player.
     * A player in no manageable colony still gets a message with an empty list.
     */
    static void sendTerminalData(ServerPlayer player, boolean forceRefresh, boolean vanillaEquipmentOnly) {
        if (player == null || player.m_9232_()) {
            return;
        }
        List<TerminalBuildingEntry> entries = new ArrayList<>();
        for (IColony colony : manageableColonies(player)) {
            try {
                IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
                TerminalTeachingSnapshotCache.ColonyTeachingSnapshot snapshot =
                        TerminalTeachingSnapshotCache.getLastSnapshot(colony);
                // Without a teaching snapshot only open request counts are available
                entries.addAll(snapshot == null
                        ? buildLightweightColonyEntries(player, colony, buildingManager)
                        : buildColonyEntries(player, colony, buildingManager, snapshot, vanillaEquipmentOnly));
            } catch (RuntimeException exception) {
                AutoRecipesMod.LOGGER.warn("[auto_recipes/terminal] Failed to build landing overview for colony={}",
                        colony.getID(), exception);
            }
        }
        AutoRecipeNetwork.sendToPlayer(new TerminalBuildingsMessage(List.copyOf(entries)), player);
    }

    /**
     * Keeps colonies in the player's current dimension where they hold MANAGE_HUTS; null colonies
     * are skipped, and a null player yields an empty list.
     */
    static List<IColony> manageableColonies(ServerPlayer player) {
        if (player == null) {
            return List.of();
        }
        List<IColony> manageableColonies = new ArrayList<>();
        for (IColony colony : IColonyManager.getInstance().getAllColonies()) {
            if (colony == null || !colony.getDimension().equals(player.m_9236_().m_46472_())) {
                continue;
            }
            if (colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
                manageableColonies.add(colony);
            }
        }
        // Colonies owned by the player come first
        manageableColonies.sort(Comparator.comparing(colony -> !player.m_20148_().equals(colony.getPermissions().getOwner())));
        return List.copyOf(manageableColonies);
    }

    /**
     * Returns an empty list if any argument is null. Otherwise buildings are ordered by snapshot
     * request total, highest first, with ties kept in the manager's iteration order. Example:
     * totals 3, 0, 3 at positions 0, 1, 2 come out as positions 0, 2, 1.
     */
    static List<TerminalBuildingEntry> buildColonyEntries(ServerPlayer player, IColony colony, IRegisteredStructureManager buildingManager,
                                                          TerminalTeachingSnapshotCache.ColonyTeachingSnapshot snapshot,
                                                          boolean vanillaEquipmentOnly) {
        if (player == null || colony == null || buildingManager == null || snapshot == null) {
            return List.of();
        }

        // Iteration index of each building in the manager; used only as the tie-breaker.
        Map<IBuilding, Integer> originalOrder = new HashMap<>();
        Map<IBuilding, Integer> duplicateIndexByBuilding = new HashMap<>();
        Map<String, Integer> duplicateCounters = new HashMap<>();
        int order = 0;
        for (IBuilding building : buildingManager.getBuildings().values()) {
            if (building == null) {
                continue;
            }
            originalOrder.put(building, order++);
            // Numbers buildings that share a display name, starting at 1
            duplicateIndexByBuilding.put(building, duplicateCounters.merge(building.getBuildingDisplayName(), 1, Integer::sum));
        }

        Map<IBuilding, BuildingRequests> requestStats = analyzeSnapshotRequests(player, colony, buildingManager,
                snapshot, vanillaEquipmentOnly);
        List<IBuilding> sortedBuildings = new ArrayList<>(buildingManager.getBuildings().values());
        sortedBuildings.sort(Comparator.comparingInt(
                        (IBuilding building) -> requestStats.getOrDefault(building, BuildingRequests.EMPTY).total())
                .reversed()
                .thenComparingInt(building -> originalOrder.getOrDefault(building, 0)));

        List<TerminalBuildingEntry> result = new ArrayList<>();
        for (IBuilding building : sortedBuildings) {
            // Stops at the first null building as well as at the cap.
            if (building == null || result.size() >= MAX_ENTRIES) {
                break;
            }
            BuildingRequests stats = requestStats.getOrDefault(building, BuildingRequests.EMPTY);
            // The owned flag compares the player's UUID with the colony owner, the same test used
            // for sorting colonies.
            result.add(new TerminalBuildingEntry(
                    colony.getDimension().m_135782_(),
                    colony.getID(),
                    colony.getName(),
                    player.m_20148_().equals(colony.getPermissions().getOwner()),
                    building.getID(),
                    building.getBuildingDisplayName(),
                    building.getBuildingLevel(),
                    duplicateIndexByBuilding.getOrDefault(building, 1),
                    stats.total(),
                    stats.normal(),
                    stats.custom(),
                    stats.normalModuleId(),
                    stats.customModuleId(),
                    hasRecipeModule(building)
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Fallback used when no teaching snapshot exists yet. It ranks by distinct open request tokens
     * and reports zero normal and custom counts, so only the total is meaningful. The module ids
     * and hasRecipeModule still come from the building's ready crafting modules.
     */
    static List<TerminalBuildingEntry> buildLightweightColonyEntries(ServerPlayer player, IColony colony,
                                                                     IRegisteredStructureManager buildingManager) {
        if (player == null || colony == null || buildingManager == null) {
            return List.of();
        }

        Map<IBuilding, Integer> originalOrder = new HashMap<>();
        Map<IBuilding, Integer> duplicateIndexByBuilding = new HashMap<>();
        Map<String, Integer> duplicateCounters = new HashMap<>();
        int order = 0;
        for (IBuilding building : buildingManager.getBuildings().values()) {
            if (building == null) {
                continue;
            }
            originalOrder.put(building, order++);
            duplicateIndexByBuilding.put(building, duplicateCounters.merge(building.getBuildingDisplayName(), 1, Integer::sum));
        }

        List<LightweightBuildingState> states = new ArrayList<>();
        for (IBuilding building : buildingManager.getBuildings().values()) {
            if (building == null) {
                continue;
            }

            // Tokens can appear under several requestable types, count each once
            Set<IToken<?>> openTokens = new HashSet<>();
            // A null token collection is skipped rather than failing the whole building.
            for (Collection<IToken<?>> tokens : building.getOpenRequestsByRequestableType().values()) {
                if (tokens != null) {
                    openTokens.addAll(tokens);
                }
            }

            int normalModuleId = -1;
            int customModuleId = -1;
            boolean hasRecipeModule = false;
            // Only ready modules that have a producer count. The first custom (DO) module and the
            // first normal module each supply their producer's runtime id, and -1 means none was
            // found.
            for (ICraftingBuildingModule rawModule : building.getModulesByType(ICraftingBuildingModule.class)) {
                if (!(rawModule instanceof AbstractCraftingBuildingModule module)
                        || !RemoteTeachingService.isModuleReady(module)
                        || module.getProducer() == null) {
                    continue;
                }
                hasRecipeModule = true;
                if (module instanceof AbstractDOCraftingBuildingModule) {
                    if (customModuleId < 0) {
                        customModuleId = module.getProducer().getRuntimeID();
                    }
                } else if (normalModuleId < 0) {
                    normalModuleId = module.getProducer().getRuntimeID();
                }
            }

            states.add(new LightweightBuildingState(building, openTokens.size(), normalModuleId, customModuleId, hasRecipeModule));
        }

        // Open request count is sorted highest first, then by manager order; a building missing
        // from originalOrder would sort last.
        states.sort(Comparator.comparingInt(LightweightBuildingState::openRequestCount).reversed()
                .thenComparingInt(state -> originalOrder.getOrDefault(state.building(), Integer.MAX_VALUE)));

        List<TerminalBuildingEntry> result = new ArrayList<>();
        for (LightweightBuildingState state : states) {
            if (result.size() >= MAX_ENTRIES) {
                break;
            }
            IBuilding building = state.building();
            int normalRequests = 0;
            int customRequests = 0;
            result.add(new TerminalBuildingEntry(
                    colony.getDimension().m_135782_(),
                    colony.getID(),
                    colony.getName(),
                    player.m_20148_().equals(colony.getPermissions().getOwner()),
                    building.getID(),
                    building.getBuildingDisplayName(),
                    building.getBuildingLevel(),
                    duplicateIndexByBuilding.getOrDefault(building, 1),
                    state.openRequestCount(),
                    normalRequests,
                    customRequests,
                    state.normalModuleId(),
                    state.customModuleId(),
                    state.hasRecipeModule()
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Marks the colony's teaching snapshot dirty so it can be rebuilt later; nothing is sent to
     * players here.
     */
    public static void invalidateFor(IColony colony) {
        TerminalTeachingSnapshotCache.markDirty(colony);
    }

    /**
     * Turns the dimension id into the dimension key that getColonyByDimension expects. A null
     * dimension or unknown colony id does nothing.
     */
    public static void invalidateFor(ResourceLocation dimension, int colonyId) {
        if (dimension == null) {
            return;
        }
        IColony colony = IColonyManager.getInstance()
                .getColonyByDimension(colonyId, ResourceKey.m_135785_(Registries.f_256858_, dimension));
        if (colony != null) {
            TerminalTeachingSnapshotCache.markDirty(colony);
        }
    }

    /**
     * Drops the stored filter so the player falls back to false.
     */
    static void clearFor(UUID playerId) {
        if (playerId != null) {
            VANILLA_EQUIPMENT_FILTERS.remove(playerId);
        }
    }

    static void rememberVanillaEquipmentOnly(ServerPlayer player, boolean vanillaEquipmentOnly) {
        if (player != null) {
            VANILLA_EQUIPMENT_FILTERS.put(player.m_20148_(), vanillaEquipmentOnly);
        }
    }

    static boolean vanillaEquipmentOnlyFor(ServerPlayer player) {
        return player != null && VANILLA_EQUIPMENT_FILTERS.getOrDefault(player.m_20148_(), false);
    }

    static boolean hasTeachableRecipes(ServerPlayer player, IColony colony, IRegisteredStructureManager buildingManager,
                                       boolean vanillaEquipmentOnly) {
        if (player == null || colony == null || buildingManager == null) {
            return false;
        }
        return false;
    }

    /**
     * For each snapshot opportunity, picks the candidate matching the filter and skips any this
     * player has dismissed for that building and output. It also skips any whose candidate
     * position no longer resolves to a building. An opportunity counts as normal when a normal
     * candidate exists under the same filter, otherwise as custom. Example: opportunities normal
     * via module 5, custom via module 7, normal via module 9 give normal 2, custom 1, total 3,
     * normalModuleId 5, customModuleId 7.
     */
    private static Map<IBuilding, BuildingRequests> analyzeSnapshotRequests(ServerPlayer player, IColony colony,
                                                                            IRegisteredStructureManager buildingManager,
                                                                            TerminalTeachingSnapshotCache.ColonyTeachingSnapshot snapshot,
                                                                            boolean vanillaEquipmentOnly) {
        Map<IBuilding, BuildingRequests> stats = new HashMap<>();
        if (player == null || colony == null || buildingManager == null || snapshot == null) {
            return stats;
        }
        for (TerminalTeachingSnapshotCache.TeachingOpportunity opportunity : snapshot.opportunities()) {
            TerminalTeachingSnapshotCache.CandidateReference candidate = opportunity.candidateFor(vanillaEquipmentOnly);
            if (candidate == null
                    || DismissTerminalRequestMessage.isDismissed(player, colony.getWorld(), colony.getDimension().m_135782_(),
                    colony.getID(), candidate.buildingPos(), opportunity.requestedOutput())) {
                continue;
            }
            IBuilding building = buildingManager.getBuilding(candidate.buildingPos());
            if (building == null) {
                continue;
            }
            // A request counts as normal when a normal recipe candidate exists for it
            TerminalTeachingSnapshotCache.CandidateReference normal = vanillaEquipmentOnly
                    ? opportunity.normalVanillaOnly() : opportunity.normalAll();
            BuildingRequests requests = stats.computeIfAbsent(building, ignored -> new BuildingRequests());
            if (normal != null) {
                requests.addNormal(candidate.moduleId());
            } else {
                requests.addCustom(candidate.moduleId());
            }
        }
        return stats;
    }

    /**
     * Searches eligible buildings for a ready, operational, non-DO module that does not already
     * know the stack and has a normal recipe for it. It keeps the lowest candidate by
     * compareCandidate. Because the replacement test is strict, the first candidate found wins a
     * full tie. Returns null when nothing qualifies.
     */
    static Candidate findBestNormalCandidate(IColony colony, IRegisteredStructureManager buildingManager,
                                             ItemStack requestedStack,
                                             Map<CraftingType, List<IGenericRecipe>> vanillaRecipes,
                                             Map<IBuilding, Integer> originalOrder) {
        Candidate best = null;
        for (IBuilding building : buildingManager.getBuildings().values()) {
            if (!RemoteTeachingService.isEligibleBuilding(building)) {
                continue;
            }
            for (ICraftingBuildingModule rawModule : building.getModulesByType(ICraftingBuildingModule.class)) {
                if (!(rawModule instanceof AbstractCraftingBuildingModule module)
                        || !RemoteTeachingService.isModuleReady(module)
                        || !CraftingScopeService.isTeachingTargetOperational(building, module)
                        || module instanceof AbstractDOCraftingBuildingModule
                        || RemoteTeachingService.moduleAlreadyKnows(module, requestedStack)) {
                    continue;
                }
                IGenericRecipe recipe = RemoteTeachingService.findNormalTeachingRecipe(module, requestedStack, vanillaRecipes);
                if (recipe == null) {
                    continue;
                }
                Candidate candidate = new Candidate(
                        building,
                        module.getProducer().getRuntimeID(),
                        NormalRecipePolicy.suitabilityScore(building, module, requestedStack, recipe),
                        distanceToTownHall(colony, building),
                        module.getRecipes().size(),
                        originalOrder.getOrDefault(building, Integer.MAX_VALUE),
                        building.getID().m_121878_()
                );
                if (best == null || compareCandidate(candidate, best) < 0) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Unlike the lightweight scan, this accepts a ready module even when it has no producer.
     */
    private static boolean hasRecipeModule(IBuilding building) {
        for (ICraftingBuildingModule rawModule : building.getModulesByType(ICraftingBuildingModule.class)) {
            if (rawModule instanceof AbstractCraftingBuildingModule module
                    && RemoteTeachingService.isModuleReady(module)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same search limited to DO modules that are candidates for the stack. Suitability is fixed at
     * 0, so distance to the town hall is the first key that can separate candidates.
     */
    static Candidate findBestCustomCandidate(IColony colony, IRegisteredStructureManager buildingManager,
                                             ItemStack requestedStack, Map<IBuilding, Integer> originalOrder) {
        Candidate best = null;
        for (IBuilding building : buildingManager.getBuildings().values()) {
            if (!RemoteTeachingService.isEligibleBuilding(building)) {
                continue;
            }
            for (ICraftingBuildingModule rawModule : building.getModulesByType(ICraftingBuildingModule.class)) {
                if (!(rawModule instanceof AbstractCraftingBuildingModule module)
                        || !(module instanceof AbstractDOCraftingBuildingModule)
                        || !RemoteTeachingService.isModuleReady(module)
                        || RemoteTeachingService.moduleAlreadyKnows(module, requestedStack)
                        || !RemoteTeachingService.isDoTeachingCandidate(module, requestedStack)) {
                    continue;
                }
                Candidate candidate = new Candidate(
                        building,
                        module.getProducer().getRuntimeID(),
                        0,
                        distanceToTownHall(colony, building),
                        module.getRecipes().size(),
                        originalOrder.getOrDefault(building, Integer.MAX_VALUE),
                        building.getID().m_121878_()
                );
                if (best == null || compareCandidate(candidate, best) < 0) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * With no colony center every building gets 0.0, so this key ties and the later comparison
     * keys decide.
     */
    private static double distanceToTownHall(IColony colony, IBuilding building) {
        return colony.getCenter() == null ? 0.0D : building.getID().m_123331_(colony.getCenter());
    }

    // Lower is better: suitability, distance, recipe count, original order, then position
    private static int compareCandidate(Candidate first, Candidate second) {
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

    /**
     * Ranking data for one building and module pair; moduleId is the producer's runtime id, and
     * positionKey is the building position's long form used as the final tie-breaker.
     */
    record Candidate(IBuilding building, int moduleId, int suitabilityScore,
                     double distanceToTownHall, int recipeCount, int originalOrder, long positionKey) {
    }

    /**
     * Per-building result of the lightweight scan, kept together so sorting can use the open count
     * before entries are built.
     */
    private record LightweightBuildingState(IBuilding building, int openRequestCount, int normalModuleId,
                                            int customModuleId, boolean hasRecipeModule) {
    }

    /**
     * Mutable per-building counters filled by analyzeSnapshotRequests. A module id of -1 means no
     * request of that kind has been seen, and only the first module id seen for each kind is kept.
     */
    private static final class BuildingRequests {
        /**
         * Shared zero-valued default returned by getOrDefault; it is only read, never passed to
         * addNormal or addCustom.
         */
        private static final BuildingRequests EMPTY = new BuildingRequests();
        private int normal;
        private int custom;
        private int normalModuleId = -1;
        private int customModuleId = -1;

        private void addNormal(int moduleId) {
            normal++;
            if (normalModuleId < 0) {
                normalModuleId = moduleId;
            }
        }

        private void addCustom(int moduleId) {
            custom++;
            if (customModuleId < 0) {
                customModuleId = moduleId;
            }
        }

        private int total() {
            return normal + custom;
        }

        private int normal() {
            return normal;
        }

        private int custom() {
            return custom;
        }

        private int normalModuleId() {
            return normalModuleId;
        }

        private int customModuleId() {
            return customModuleId;
        }
    }
}
