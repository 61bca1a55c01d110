/*
 * Sends the client a list of DO recipe candidates for one colony building, each serialized by
 * DoRecipeCandidate itself. On arrival the message is handed to RemoteTerminalClient on the main
 * thread, on the client side only.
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

public record DoRecipeCandidatesMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos, List<DoRecipeCandidate> candidates) {
    public static void encode(DoRecipeCandidatesMessage message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        // The candidate count goes first so decode can size its list; each candidate then writes
        // its own stack counts.
        buf.writeInt(message.candidates.size());
        for (DoRecipeCandidate candidate : message.candidates) {
            candidate.encode(buf);
        }
    }

    public static DoRecipeCandidatesMessage decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.m_130281_();
        int colonyId = buf.readInt();
        BlockPos buildingPos = buf.m_130135_();
        // 256 is the decoder's bound on the candidate count.
        int size = NetworkBufferUtils.readBoundedSize(buf, 256, "DO recipe candidate");
        List<DoRecipeCandidate> candidates = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Candidates are decoded back to back with no separators, so each must consume exactly
            // what its encode wrote.
            candidates.add(DoRecipeCandidate.decode(buf));
        }
        return new DoRecipeCandidatesMessage(dimension, colonyId, buildingPos, candidates);
    }

    public static void handle(DoRecipeCandidatesMessage message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RemoteTerminalClient.receiveDoRecipeCandidates(message)));
        context.get().setPacketHandled(true);
    }
}
