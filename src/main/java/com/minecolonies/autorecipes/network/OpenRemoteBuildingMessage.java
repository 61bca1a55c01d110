/*
 * Client-to-server request to open one colony building in the remote-terminal menu, which the
 * server grants only after its checks. openRemoteBuilding resolves the colony by id and dimension,
 * requires MANAGE_HUTS, and finds the building at the given position, replying with a chat message
 * at the first check that fails. On success it pushes the building view through the MineColonies
 * network and then sends AuthorizedOpenRemoteBuildingMessage through this mod's network, so the
 * menu opens only on the server's answer.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.util.MessageUtils;
import com.minecolonies.autorecipes.AutoRecipeNetwork;
import com.minecolonies.autorecipes.MineColoniesCompat;
import com.minecolonies.core.Network;
import com.minecolonies.core.network.messages.client.colony.ColonyViewBuildingViewMessage;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

/**
 * Authorizes the remote-terminal menu to open a specific colony building.
 *
 * @param dimension colony dimension
 * @param colonyId colony identifier
 * @param buildingPos building coordinates
 */
public record OpenRemoteBuildingMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos) {

    /**
     * Field order is the wire format; decode reads dimension, colony id and position in exactly
     * this order.
     */
    public static void encode(OpenRemoteBuildingMessage message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
    }

    public static OpenRemoteBuildingMessage decode(FriendlyByteBuf buf) {
        return new OpenRemoteBuildingMessage(buf.m_130281_(), buf.readInt(), buf.m_130135_());
    }

    public static void handle(OpenRemoteBuildingMessage message, Supplier<NetworkEvent.Context> context) {
        // Queued onto the main thread because colony and building lookups touch server state.
        context.get().enqueueWork(() -> openRemoteBuilding(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    private static void openRemoteBuilding(OpenRemoteBuildingMessage message, ServerPlayer player) {
        // Without a sender there is no one to authorize or reply to, so the request is dropped.
        if (player == null) return;
        final ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, message.dimension);
        final IColony colony = IColonyManager.getInstance().getColonyByDimension(message.colonyId, dimensionKey);
        if (colony == null) {
            // Each failure uses its own translation key, so the player can see whether the colony,
            // the permission or the building was the problem.
            MessageUtils.format(Component.m_237115_("message.auto_recipes.terminal.colony_missing"))
                    .sendTo(player);
            return;
        }
        if (!colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
            MessageUtils.format(Component.m_237115_("message.auto_recipes.remote_teach.no_permission"))
                    .sendTo(player);
            return;
        }
        final IRegisteredStructureManager buildingManager = MineColoniesCompat.getBuildingManager(colony);
        // A null building manager is treated the same as having no building at that position.
        final IBuilding building = buildingManager == null
                ? null : buildingManager.getBuilding(message.buildingPos);
        if (building == null) {
            MessageUtils.format(Component.m_237115_("message.auto_recipes.terminal.building_missing"))
                    .sendTo(player);
            return;
        }
        // Send the full building view first, then let the client open the menu.
        Network.getNetwork().sendToPlayer(new ColonyViewBuildingViewMessage(building, true), player);
        // The reply echoes the client's own dimension, colony id and position, all of which the
        // checks above have just validated.
        AutoRecipeNetwork.sendToPlayer(new AuthorizedOpenRemoteBuildingMessage(
                message.dimension, message.colonyId, message.buildingPos), player);
    }
}
