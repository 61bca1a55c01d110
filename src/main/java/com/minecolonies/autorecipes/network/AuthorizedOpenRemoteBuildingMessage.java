/*
 * Tells the client to open a remotely authorized view of a colony building, identified by
 * dimension, colony id and position. The handler passes the decoded message to
 * RemoteTerminalClient on the main thread, and only on the client side.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.autorecipes.client.RemoteTerminalClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record AuthorizedOpenRemoteBuildingMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos) {
    public static void encode(AuthorizedOpenRemoteBuildingMessage message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
    }

    public static AuthorizedOpenRemoteBuildingMessage decode(FriendlyByteBuf buf) {
        // Reads in the exact order encode writes: dimension, colony id, then position.
        return new AuthorizedOpenRemoteBuildingMessage(buf.m_130281_(), buf.readInt(), buf.m_130135_());
    }

    public static void handle(AuthorizedOpenRemoteBuildingMessage message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RemoteTerminalClient.openAuthorizedBuilding(message)));
        context.get().setPacketHandled(true);
    }
}
