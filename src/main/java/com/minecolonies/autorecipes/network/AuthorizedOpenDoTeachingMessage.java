/*
 * Carries an offer id, a dimension, a colony id, a building position and a module id to the
 * client, where the handler opens the DO teaching window with the whole message. encode and decode
 * handle the five fields in the same order, so adding a field means changing both in step.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.autorecipes.client.RemoteTeachingClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record AuthorizedOpenDoTeachingMessage(UUID offerId, ResourceLocation dimension, int colonyId, BlockPos buildingPos, int moduleId) {
    public static void encode(AuthorizedOpenDoTeachingMessage message, FriendlyByteBuf buf) {
        buf.m_130077_(message.offerId);
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        buf.writeInt(message.moduleId);
    }

    public static AuthorizedOpenDoTeachingMessage decode(FriendlyByteBuf buf) {
        return new AuthorizedOpenDoTeachingMessage(buf.m_130259_(), buf.m_130281_(), buf.readInt(), buf.m_130135_(), buf.readInt());
    }

    public static void handle(AuthorizedOpenDoTeachingMessage message, Supplier<NetworkEvent.Context> context) {
        // enqueueWork defers the call to the main thread, and unsafeRunWhenOn limits it to the
        // client side so RemoteTeachingClient is only touched there.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RemoteTeachingClient.openDoTeachingWindow(message)));
        context.get().setPacketHandled(true);
    }
}
