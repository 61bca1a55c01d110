/*
 * Answers a client's request by gathering the Domum Ornamentum recipes that one building module
 * could be taught, and sends them back as a DoRecipeCandidatesMessage. Each candidate is stored in
 * a static, insertion-ordered cache under a fresh random UUID, and that id travels to the client
 * with the candidate's stacks. The package-level accessors let other code look up, remove or
 * invalidate those cached entries. Failed lookups still get a reply with an empty list, and at
 * most MAX_CANDIDATES candidates are sent per request.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public record RequestDoRecipesMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos, int moduleId) {
    private static final int MAX_CANDIDATES = 160;
    /**
     * The cap covers all players and requests together; trimCache enforces it after every insert.
     */
    private static final int CACHE_LIMIT = 4096;
    // Candidates offered to clients, keyed by the id sent along; insertion order lets the oldest be evicted first
    private static final Map<UUID, CachedDoRecipe> CACHE = new LinkedHashMap<>();

    public static void encode(RequestDoRecipesMessage message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        buf.writeInt(message.moduleId);
    }

    public static RequestDoRecipesMessage decode(FriendlyByteBuf buf) {
        return new RequestDoRecipesMessage(buf.m_130281_(), buf.readInt(), buf.m_130135_(), buf.readInt());
    }

    /**
     * Runs the lookup and the cache writes on the server's main thread instead of the network
     * thread.
     */
    public static void handle(RequestDoRecipesMessage message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> sendCandidates(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    static CachedDoRecipe getCached(UUID id) {
        return CACHE.get(id);
    }

    static void removeCached(UUID id) {
        if (id != null) {
            CACHE.remove(id);
        }
    }

    static void clearCache() {
        CACHE.clear();
    }

    /**
     * Drops every candidate cached for that colony in that dimension, whatever building or module
     * it came from, so their ids stop resolving through getCached.
     */
    static void invalidateFor(ResourceLocation dimension, int colonyId) {
        CACHE.entrySet().removeIf(entry -> entry.getValue().colonyId() == colonyId && entry.getValue().dimension().equals(dimension));
    }

    private static void sendCandidates(RequestDoRecipesMessage message, ServerPlayer player) {
        if (player == null) {
            return;
        }
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, message.dimension);
        IColony colony = IColonyManager.getInstance().getColonyByDimension(message.colonyId, dimensionKey);
        // An unknown colony and a missing permission get the same empty reply, so the client
        // cannot tell the two apart.
        if (colony == null || !colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
            AutoRecipeNetwork.sendToPlayer(new DoRecipeCandidatesMessage(message.dimension, message.colonyId, message.buildingPos, List.of()), player);
            return;
        }
        IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
        IBuilding targetBuilding = buildingManager == null ? null : buildingManager.getBuilding(message.buildingPos);
        if (targetBuilding == null) {
            AutoRecipeNetwork.sendToPlayer(new DoRecipeCandidatesMessage(message.dimension, message.colonyId, message.buildingPos, List.of()), player);
            return;
        }
        List<DoRecipeCandidate> result = new ArrayList<>();
        // Only Domum Ornamentum crafting modules whose producer runtime id equals the requested
        // module id are searched.
        for (ICraftingBuildingModule rawModule : targetBuilding.getModulesByType(ICraftingBuildingModule.class)) {
            if (!(rawModule instanceof AbstractDOCraftingBuildingModule module)
                    || module.getProducer().getRuntimeID() != message.moduleId) {
                continue;
            }
            List<RemoteTeachingService.DoRecipeCandidateData> candidates =
                    RemoteTeachingService.findDoTeachingCandidates(colony, buildingManager, targetBuilding, module, MAX_CANDIDATES - result.size());
            for (RemoteTeachingService.DoRecipeCandidateData candidate : candidates) {
                RecipeStorage storage = candidate.storage();
                UUID id = UUID.randomUUID();
                // Stores the request's dimension, colony and building with the candidate's module,
                // requested output and recipe storage, under the id the client will send back.
                CACHE.put(id, new CachedDoRecipe(message.dimension, message.colonyId, message.buildingPos,
                        candidate.moduleId(), candidate.requestedOutput().m_41777_(), storage));
                trimCache();
                List<ItemStack> outputs = new ArrayList<>();
                // The primary output comes first, followed by the alternate outputs, skipping null
                // ones and any that fail the stack check below.
                outputs.add(storage.getPrimaryOutput().m_41777_());
                for (ItemStack output : storage.getAlternateOutputs()) {
                    if (output != null && !output.m_41619_()) {
                        outputs.add(output.m_41777_());
                    }
                }
                result.add(new DoRecipeCandidate(id, candidate.moduleId(), candidate.requestedOutput().m_41777_(),
                        storage.getCleanedInput().stream().map(input -> input.getItemStack().m_41777_()).toList(), outputs));
                // Reaching the cap sends what has been gathered and ends the request without
                // scanning further candidates or modules.
                if (result.size() >= MAX_CANDIDATES) {
                    AutoRecipeNetwork.sendToPlayer(new DoRecipeCandidatesMessage(message.dimension, message.colonyId, message.buildingPos, result), player);
                    return;
                }
            }
        }
        AutoRecipeNetwork.sendToPlayer(new DoRecipeCandidatesMessage(message.dimension, message.colonyId, message.buildingPos, result), player);
    }

    private static void trimCache() {
        // Insertion order makes the first key the oldest, so the 4097th put evicts the earliest
        // cached candidate.
        while (CACHE.size() > CACHE_LIMIT) {
            UUID first = CACHE.keySet().iterator().next();
            CACHE.remove(first);
        }
    }

    /**
     * The server-side record of an offered candidate; it holds the RecipeStorage object, which is
     * not part of what is sent to the client.
     */
    public record CachedDoRecipe(ResourceLocation dimension, int colonyId, BlockPos buildingPos, int moduleId,
                                 ItemStack requestedOutput, RecipeStorage storage) {}
}
