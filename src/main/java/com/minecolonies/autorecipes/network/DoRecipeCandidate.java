/*
 * Wire form of one DO recipe candidate: its id, module id, requested output and up to MAX_STACKS
 * input and output stacks. encode is an instance method that DoRecipeCandidatesMessage calls for
 * each candidate, and decode reads the fields back in the same order.
 */
package com.minecolonies.autorecipes.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public record DoRecipeCandidate(UUID id, int moduleId, ItemStack requestedOutput, List<ItemStack> inputs, List<ItemStack> outputs) {
    private static final int MAX_STACKS = 96;

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(id);
        buf.writeInt(moduleId);
        buf.m_130055_(requestedOutput);
        // The count is capped the same way as the loop, so with 120 inputs both write 96 and the
        // last 24 are not sent.
        buf.writeInt(Math.min(MAX_STACKS, inputs.size()));
        for (int i = 0; i < Math.min(MAX_STACKS, inputs.size()); i++) {
            buf.m_130055_(inputs.get(i));
        }
        buf.writeInt(Math.min(MAX_STACKS, outputs.size()));
        for (int i = 0; i < Math.min(MAX_STACKS, outputs.size()); i++) {
            buf.m_130055_(outputs.get(i));
        }
    }

    public static DoRecipeCandidate decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        int moduleId = buf.readInt();
        ItemStack requestedOutput = buf.m_130267_();

        // The decoder passes the same MAX_STACKS bound that the encoder applies.
        int inputSize = NetworkBufferUtils.readBoundedSize(buf, MAX_STACKS, "DO recipe input");
        List<ItemStack> inputs = new ArrayList<>(inputSize);
        for (int i = 0; i < inputSize; i++) {
            inputs.add(buf.m_130267_());
        }

        int outputSize = NetworkBufferUtils.readBoundedSize(buf, MAX_STACKS, "DO recipe output");
        List<ItemStack> outputs = new ArrayList<>(outputSize);
        for (int i = 0; i < outputSize; i++) {
            outputs.add(buf.m_130267_());
        }
        return new DoRecipeCandidate(id, moduleId, requestedOutput, inputs, outputs);
    }
}
