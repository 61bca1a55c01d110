/*
 * Server-to-client packet carrying the normal recipe candidates of one building to the remote
 * terminal menu. encode writes dimension, colony id and building position, then a count and each
 * candidate through NormalRecipeCandidate.encode. decode reads the same sequence and caps the list
 * at 256. handle queues the delivery to RemoteTerminalClient.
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

/**
 * Sends the normal recipe candidates of a building to the client.
 */
public record NormalRecipeCandidatesMessage(
        ResourceLocation dimension, int colonyId, BlockPos buildingPos,
        List<NormalRecipeCandidate> candidates) {

    public static void encode(NormalRecipeCandidatesMessage message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        buf.writeInt(message.candidates.size());
        for (final NormalRecipeCandidate candidate : message.candidates) {
            candidate.encode(buf);
        }
    }

    public static NormalRecipeCandidatesMessage decode(FriendlyByteBuf buf) {
        final ResourceLocation dimension = buf.m_130281_();
        final int colonyId = buf.readInt();
        final BlockPos buildingPos = buf.m_130135_();
        // Up to 256 candidates are accepted, and each may hold up to 32 inputs, which
        // NormalRecipeCandidate.decode checks on its own.
        final int size = NetworkBufferUtils.readBoundedSize(buf, 256, "normal recipe candidate");
        final List<NormalRecipeCandidate> candidates = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            candidates.add(NormalRecipeCandidate.decode(buf));
        }
        return new NormalRecipeCandidatesMessage(dimension, colonyId, buildingPos, candidates);
    }

    public static void handle(NormalRecipeCandidatesMessage message, Supplier<NetworkEvent.Context> context) {
        // The nested supplier keeps the call to the client-only RemoteTerminalClient inside code
        // that runs only on Dist.CLIENT.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RemoteTerminalClient.receiveNormalRecipeCandidates(message)));
        context.get().setPacketHandled(true);
    }
}
