/*
 * Handles a client's choice of DO recipe candidates to learn. Each id is looked up in
 * RequestDoRecipesMessage's cache, then checked again against the colony's MANAGE_HUTS permission,
 * the building and its DO crafting module, and taught through RemoteTeachingService unless the
 * module already knows it. Every cached entry that is found is removed whatever the outcome, so an
 * id works only once. Afterward the player gets a notice if nothing was learned, and a terminal
 * data refresh is queued.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.core.colony.buildings.modules.AbstractDOCraftingBuildingModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public record LearnDoRecipeCandidatesMessage(List<UUID> candidateIds) {
    public static void encode(LearnDoRecipeCandidatesMessage message, FriendlyByteBuf buf) {
        buf.writeInt(message.candidateIds.size());
        for (UUID id : message.candidateIds) {
            buf.m_130077_(id);
        }
    }

    public static LearnDoRecipeCandidatesMessage decode(FriendlyByteBuf buf) {
        // 256 bounds the decoded id count, while encode writes the list's full size.
        int size = NetworkBufferUtils.readBoundedSize(buf, 256, "DO recipe candidate id");
        List<UUID> ids = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ids.add(buf.m_130259_());
        }
        return new LearnDoRecipeCandidatesMessage(ids);
    }

    public static void handle(LearnDoRecipeCandidatesMessage message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> learn(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    private static void learn(LearnDoRecipeCandidatesMessage message, ServerPlayer player) {
        // A missing sender or an empty list ends early, skipping both the notice and the refresh.
        if (player == null || message.candidateIds.isEmpty()) {
            return;
        }
        int learned = 0;
        IColony lastColony = null;
        for (UUID id : message.candidateIds) {
            RequestDoRecipesMessage.CachedDoRecipe cached = RequestDoRecipesMessage.getCached(id);
            if (cached == null) {
                continue;
            }
            ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, cached.dimension());
            IColony colony = IColonyManager.getInstance().getColonyByDimension(cached.colonyId(), dimensionKey);
            // Permission is checked again at learn time against the cached colony, so losing
            // MANAGE_HUTS after the candidates were sent blocks learning and discards the entry.
            if (colony == null || !colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
                RequestDoRecipesMessage.removeCached(id);
                continue;
            }
            IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
            IBuilding building = buildingManager == null ? null : buildingManager.getBuilding(cached.buildingPos());
            // The module id must still resolve to an AbstractDOCraftingBuildingModule on that
            // building; otherwise the entry is dropped.
            if (building == null || !(building.getModule(cached.moduleId()) instanceof AbstractDOCraftingBuildingModule module)) {
                RequestDoRecipesMessage.removeCached(id);
                continue;
            }
            // A match either by stored recipe or by requested output counts as already known, and
            // the entry is discarded without learning.
            if (RemoteTeachingService.moduleAlreadyKnowsStorage(module, cached.storage())
                    || RemoteTeachingService.moduleAlreadyKnows(module, cached.requestedOutput())) {
                RequestDoRecipesMessage.removeCached(id);
                continue;
            }
            if (RemoteTeachingService.learnDoRecipeStorage(colony, building, module, cached.storage(), cached.requestedOutput(), List.of(player))) {
                learned++;
                lastColony = colony;
            }
            RequestDoRecipesMessage.removeCached(id);
        }
        // Only the colony of the last successful learn is passed to invalidateFor, once after the
        // loop.
        if (lastColony != null) {
            RequestTerminalDataMessage.invalidateFor(lastColony);
        }
        // For example three ids that were all already known leave learned at 0 and send the
        // do_recipe_none message.
        if (learned <= 0) {
            player.m_5661_(Component.m_237115_("message.auto_recipes.do_recipe_none"), false);
        }
        TerminalOnDemandScheduler.enqueue(player, RequestTerminalDataMessage.vanillaEquipmentOnlyFor(player), true);
    }
}
