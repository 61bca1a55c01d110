/*
 * Carries the terminal's hut rows from server to client. encode writes the entry count and then
 * each entry, and decode reads the count back under an upper bound and rebuilds the list in the
 * same order. handle passes the list to the client-side terminal on the main thread.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.autorecipes.client.RemoteTerminalClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends the terminal's hut rows, for every colony the player may manage, to the client.
 */
public record TerminalBuildingsMessage(List<TerminalBuildingEntry> entries) {
    /**
     * The server sends at most 256 rows per colony, so this leaves room for sixteen colonies.
     */
    private static final int MAX_ENTRIES = 4096;

    public static void encode(TerminalBuildingsMessage message, FriendlyByteBuf buf) {
        buf.writeInt(message.entries.size());
        for (final TerminalBuildingEntry entry : message.entries) {
            entry.encode(buf);
        }
    }

    public static TerminalBuildingsMessage decode(FriendlyByteBuf buf) {
        // The count is bounded before it sets the ArrayList's initial capacity and the number of
        // entry reads.
        final int size = NetworkBufferUtils.readBoundedSize(buf, MAX_ENTRIES, "terminal building entry");
        final List<TerminalBuildingEntry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(TerminalBuildingEntry.decode(buf));
        }
        return new TerminalBuildingsMessage(entries);
    }

    public static void handle(TerminalBuildingsMessage message, Supplier<NetworkEvent.Context> context) {
        // enqueueWork moves the update onto the main thread, and DistExecutor runs
        // RemoteTerminalClient only on the client side, so the client class is not touched on a
        // dedicated server.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RemoteTerminalClient.receiveBuildings(message.entries)));
        context.get().setPacketHandled(true);
    }
}
