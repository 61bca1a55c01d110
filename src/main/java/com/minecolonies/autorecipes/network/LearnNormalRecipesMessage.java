/*
 * Client-to-server packet that asks the server to teach normal recipes picked in the remote menu,
 * naming them only by candidate UUIDs. Each id is looked up in the cache kept by
 * RequestNormalRecipesMessage, so colony, building, module, storage and output all come from that
 * server-side entry and not from the client. For each id, learn checks colony, permission and
 * crafting module, drops recipes that are already known, and teaches the rest through
 * RemoteTeachingService. One terminal refresh is scheduled at the end, and only if some recipe was
 * learned.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.autorecipes.RemoteTeachingService;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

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

/**
 * Requests teaching of cached normal-recipe candidates through the server.
 *
 * @param candidateIds cached recipe candidate identifiers
 */
public record LearnNormalRecipesMessage(List<UUID> candidateIds) {

    /**
     * Encodes candidate identifiers into a network buffer.
     *
     * @param message the message to encode
     * @param buf the destination buffer
     */
    public static void encode(LearnNormalRecipesMessage message, FriendlyByteBuf buf) {
        // Written as a plain int count followed by each UUID; decode caps the count at 256 and
        // throws IllegalArgumentException above that.
        buf.writeInt(message.candidateIds.size());
        for (final UUID id : message.candidateIds) {
            buf.m_130077_(id);
        }
    }

    /**
     * Decodes candidate identifiers from a network buffer.
     *
     * @param buf the source buffer
     * @return the decoded message
     */
    public static LearnNormalRecipesMessage decode(FriendlyByteBuf buf) {
        // Validating the size first means a count such as 2,000,000,000 fails here instead of
        // being used to size the ArrayList below.
        final int size = NetworkBufferUtils.readBoundedSize(
                buf, 256, "normal recipe candidate id");
        final List<UUID> ids = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ids.add(buf.m_130259_());
        }
        return new LearnNormalRecipesMessage(ids);
    }

    /**
     * Teaches the recipes found in the server-side candidate cache. Target
     * coordinates are taken from the cache, not from the client.
     *
     * @param message the received message
     * @param context the packet context
     */
    public static void handle(LearnNormalRecipesMessage message, Supplier<NetworkEvent.Context> context) {
        // Queued onto the main thread because learn reads and changes colony state; the sender is
        // taken when the task runs.
        context.get().enqueueWork(() -> learn(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    private static void learn(LearnNormalRecipesMessage message, ServerPlayer player) {
        // An empty id list does nothing at all, not even a refresh.
        if (player == null || message.candidateIds.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (final UUID id : message.candidateIds) {
            // Ids the cache does not return are skipped without telling the player.
            final var cached = RequestNormalRecipesMessage.getCached(id);
            if (cached == null) {
                continue;
            }

            final ResourceKey<Level> dimensionKey =
                    ResourceKey.m_135785_(Registries.f_256858_, cached.dimension());
            final IColony colony = IColonyManager.getInstance()
                    .getColonyByDimension(cached.colonyId(), dimensionKey);
            // A missing colony or missing MANAGE_HUTS permission skips this id silently and leaves
            // its cache entry in place.
            if (colony == null || !colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
                continue;
            }

            final IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
            final IBuilding building = buildingManager == null
                    ? null : buildingManager.getBuilding(cached.buildingPos());
            // Any AbstractCraftingBuildingModule subtype is accepted here, unlike the DO-only
            // check in LearnDoRecipesMessage.
            if (building == null
                    || !(building.getModule(cached.moduleId())
                            instanceof AbstractCraftingBuildingModule module)) {
                continue;
            }

            // A recipe that the colony or the module already knows is dropped from the cache
            // without teaching it and without a message.
            if (RemoteTeachingService.colonyAlreadyKnows(buildingManager, cached.requestedOutput())
                    || RemoteTeachingService.moduleAlreadyKnowsStorage(module, cached.storage())) {
                RequestNormalRecipesMessage.removeCached(id);
                continue;
            }

            final boolean learned = RemoteTeachingService.learnNormalRecipeStorage(
                    colony, building, module, cached.storage(),
                    cached.requestedOutput(), List.of(player));
            // The entry is removed whether learning succeeded or not, so a failed candidate has to
            // be requested again instead of retried with the same id.
            RequestNormalRecipesMessage.removeCached(id);
            if (!learned) {
                player.m_5661_(Component.m_237115_("message.auto_recipes.normal_recipe_failed"), false);
                continue;
            }

            // Invalidation runs for each successful colony, while changed only records that at
            // least one id succeeded, so the refresh below is sent once for the whole batch.
            RequestTerminalDataMessage.invalidateFor(colony);
            changed = true;
        }

        if (changed) {
            TerminalOnDemandScheduler.enqueue(
                    player, RequestTerminalDataMessage.vanillaEquipmentOnlyFor(player), true);
        }
    }
}
