/*
 * Carries a player's count of jobs ahead and the total number of queued jobs from server to
 * client, where the handler passes them to the remote terminal client.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.autorecipes.client.RemoteTerminalClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TerminalQueueStatusMessage(int ahead, int queued)
{
    public static void encode(final TerminalQueueStatusMessage message, final FriendlyByteBuf buf)
    {
        buf.m_130130_(Math.max(0, message.ahead));
        buf.m_130130_(Math.max(0, message.queued));
    }

    public static TerminalQueueStatusMessage decode(final FriendlyByteBuf buf)
    {
        // Negative counts become 0 on encode and decoded values are capped at 256, so the client
        // never sees a count above 256.
        return new TerminalQueueStatusMessage(Math.min(256, buf.m_130242_()), Math.min(256, buf.m_130242_()));
    }

    public static void handle(final TerminalQueueStatusMessage message, final Supplier<NetworkEvent.Context> context)
    {
        // enqueueWork runs on the main thread, and DistExecutor runs the client callback only on
        // the client.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> RemoteTerminalClient.receiveQueueStatus(message)));
        context.get().setPacketHandled(true);
    }
}
