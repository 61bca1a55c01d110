/*
 * Carries one recipe's display data inside a recipe details packet: its signature, module and
 * index, flags, outputs, inputs and a source label. encode writes the fields in declaration order
 * and decode reads them back in that order, with each stack list capped at MAX_STACKS on both
 * sides.
 */
package com.minecolonies.autorecipes.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public record RecipeDetailEntry(String signature,
                               int moduleId,
                               int recipeIndex,
                               boolean disabled,
                               boolean deletable,
                               ItemStack primaryOutput,
                               List<ItemStack> outputs,
                               List<ItemStack> inputs,
                               String source) {
    /**
     * Shared by the writer and the reader, so the count that is written never exceeds what
     * readBoundedSize accepts.
     */
    private static final int MAX_STACKS = 96;

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(signature);
        buf.writeInt(moduleId);
        buf.writeInt(recipeIndex);
        buf.writeBoolean(disabled);
        buf.writeBoolean(deletable);
        buf.m_130055_(primaryOutput);
        writeStacks(buf, outputs);
        writeStacks(buf, inputs);
        // A null source is sent as an empty string, so decoded entries never hold null here.
        buf.m_130070_(source == null ? "" : source);
    }

    public static RecipeDetailEntry decode(FriendlyByteBuf buf) {
        return new RecipeDetailEntry(buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.m_130267_(),
                readStacks(buf), readStacks(buf), buf.m_130277_());
    }

    private static void writeStacks(FriendlyByteBuf buf, List<ItemStack> stacks) {
        // A list of 120 stacks writes a count of 96, followed by only its first 96 stacks; the
        // rest are not sent.
        buf.writeInt(Math.min(MAX_STACKS, stacks.size()));
        for (int i = 0; i < Math.min(MAX_STACKS, stacks.size()); i++) {
            buf.m_130055_(stacks.get(i));
        }
    }

    private static List<ItemStack> readStacks(FriendlyByteBuf buf) {
        int size = NetworkBufferUtils.readBoundedSize(buf, MAX_STACKS, "recipe detail stack");
        List<ItemStack> stacks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            stacks.add(buf.m_130267_());
        }
        return stacks;
    }
}
