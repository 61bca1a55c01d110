/*
 * Lets a client dismiss many terminal outputs of one colony building in a single packet. The
 * server side only decodes the list and passes it to DismissTerminalRequestMessage.dismissOutputs,
 * which does the permission check and storage, so the rules for keys and the store cap live there.
 */
package com.minecolonies.autorecipes.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record DismissTerminalOutputsMessage(ResourceLocation dimension, int colonyId, BlockPos buildingPos, List<ItemStack> outputs) {
    /**
     * Shared bound for both sides: encode writes at most this many stacks and decode passes it to
     * readBoundedSize.
     */
    private static final int MAX_OUTPUTS = 160;

    public static void encode(DismissTerminalOutputsMessage message, FriendlyByteBuf buf) {
        buf.m_130085_(message.dimension);
        buf.writeInt(message.colonyId);
        buf.m_130064_(message.buildingPos);
        // A null list becomes empty, and null stacks and those failing m_41619_ are dropped before
        // the limit applies, so a list of 200 with 50 such stacks sends 150.
        List<ItemStack> outputs = message.outputs == null ? List.of() : message.outputs.stream()
                .filter(stack -> stack != null && !stack.m_41619_())
                .limit(MAX_OUTPUTS)
                .toList();
        // The count written is that of the filtered list, so it matches the stacks that follow.
        buf.writeInt(outputs.size());
        for (ItemStack output : outputs) {
            buf.m_130055_(output);
        }
    }

    public static DismissTerminalOutputsMessage decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.m_130281_();
        int colonyId = buf.readInt();
        BlockPos buildingPos = buf.m_130135_();
        int size = NetworkBufferUtils.readBoundedSize(buf, MAX_OUTPUTS, "dismissed output");
        List<ItemStack> outputs = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            outputs.add(buf.m_130267_());
        }
        // List.copyOf makes the decoded list unmodifiable.
        return new DismissTerminalOutputsMessage(dimension, colonyId, buildingPos, List.copyOf(outputs));
    }

    public static void handle(DismissTerminalOutputsMessage message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> dismiss(message, context.get().getSender()));
        context.get().setPacketHandled(true);
    }

    private static void dismiss(DismissTerminalOutputsMessage message, ServerPlayer player) {
        DismissTerminalRequestMessage.dismissOutputs(player, message.dimension, message.colonyId, message.buildingPos, message.outputs);
    }
}
