/*
 * Network form of one teachable normal recipe: its cache id, module id, output, inputs and recipe
 * id. encode writes these fields in that order and decode reads them back in the same order, with
 * the input count limited to 32.
 */
package com.minecolonies.autorecipes.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * One teachable normal recipe in the remote menu.
 */
public record NormalRecipeCandidate(
        UUID id, int moduleId, ItemStack output, List<ItemStack> inputs, String recipeId) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(id);
        buf.writeInt(moduleId);
        buf.m_130055_(output);
        buf.writeInt(inputs.size());
        for (final ItemStack input : inputs) {
            buf.m_130055_(input);
        }
        // A null recipe id is written as an empty string, so decode never returns null for this
        // field.
        buf.m_130070_(recipeId == null ? "" : recipeId);
    }

    public static NormalRecipeCandidate decode(FriendlyByteBuf buf) {
        final UUID id = buf.m_130259_();
        final int moduleId = buf.readInt();
        final ItemStack output = buf.m_130267_();
        // A negative count or more than 32 inputs throws IllegalArgumentException, which fails the
        // decode of the whole enclosing packet.
        final int size = NetworkBufferUtils.readBoundedSize(buf, 32, "normal recipe input");
        final List<ItemStack> inputs = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            inputs.add(buf.m_130267_());
        }
        final String recipeId = buf.m_130277_();
        return new NormalRecipeCandidate(id, moduleId, output, inputs, recipeId);
    }
}
