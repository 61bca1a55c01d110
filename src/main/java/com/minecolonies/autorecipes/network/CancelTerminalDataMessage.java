/*
 * An empty client-to-server signal that cancels any queued terminal data work for the sending
 * player.
 */
package com.minecolonies.autorecipes.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record CancelTerminalDataMessage() {
    public static void encode(CancelTerminalDataMessage message, FriendlyByteBuf buf) {
    }

    public static CancelTerminalDataMessage decode(FriendlyByteBuf buf) {
        return new CancelTerminalDataMessage();
    }

    public static void handle(CancelTerminalDataMessage message, Supplier<NetworkEvent.Context> context) {
        // getSender() supplies the player on the server, and the cancel runs inside the queued
        // task on the main thread.
        context.get().enqueueWork(() -> TerminalOnDemandScheduler.cancel(context.get().getSender()));
        context.get().setPacketHandled(true);
    }
}
