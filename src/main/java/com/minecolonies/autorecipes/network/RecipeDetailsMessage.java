/*
 * A server-to-client packet that lists a building's recipes in two groups, normal and Domum
 * Ornamentum, tagged with the dimension, colony and building they belong to. Each list is written
 * as a count followed by each entry's own encoding. decode reads the two lists in the order they
 * were written. On arrival, the handler passes the message to RemoteTerminalClient on the main
 * thread.
 */
package com.minecolonies.autorecipes.network;

import com.minecolonies.autorecipes.client.RemoteTerminalClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RecipeDetailsMessage(ResourceLocation dimension,
                                  int colonyId,
                                  BlockPos buildingPos,
                                  List<RecipeDetailEntry> normalRecipes,
                                  List<RecipeDetailEntry> doRecipes) {
    public static void encode(RecipeDetailsMessage message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        writeEntries(buf, message.normalRecipes);
        writeEntries(buf, message.doRecipes);
    }

    public static RecipeDetailsMessage decode(FriendlyByteBuf buf) {
        return new RecipeDetailsMessage(buf.m_130281_(), buf.readInt(), buf.m_130135_(), readEntries(buf), readEntries(buf));
    }

    public static void handle(RecipeDetailsMessage message, Supplier<NetworkEvent.Context> context) {
        // The nested supplier keeps the client-only class from being loaded on a dedicated server,
        // where this call does nothing.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RemoteTerminalClient.receiveRecipeDetails(message)));
        context.get().setPacketHandled(true);
    }

    private static void writeEntries(FriendlyByteBuf buf, List<RecipeDetailEntry> entries) {
        buf.writeInt(entries.size());
        for (RecipeDetailEntry entry : entries) {
            entry.encode(buf);
        }
    }

    private static List<RecipeDetailEntry> readEntries(FriendlyByteBuf buf) {
        // Each list is refused past 1024 entries, and every entry in turn bounds its own stack
        // lists at 96.
        int size = NetworkBufferUtils.readBoundedSize(buf, 1024, "recipe detail entry");
        List<RecipeDetailEntry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(RecipeDetailEntry.decode(buf));
        }
        return entries;
    }
}
