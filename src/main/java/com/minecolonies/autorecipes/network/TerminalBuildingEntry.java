/*
 * Wire form of one terminal row: identifies the colony and building, carries the request counts
 * and module ids the landing overview shows, and serialises them to a buffer and back. encode and
 * decode must list the fourteen fields in the same order, since nothing in the stream marks where
 * one field ends.
 */
package com.minecolonies.autorecipes.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record TerminalBuildingEntry(ResourceLocation dimension, int colonyId, String colonyName,
                                    boolean ownedByPlayer, BlockPos buildingPos, String buildingName,
                                    int buildingLevel, int duplicateIndex,
                                    int totalRequestCount, int normalRecipeRequestCount,
                                    int customRecipeRequestCount, int normalModuleId, int customModuleId,
                                    boolean hasRecipeModule) {
    /**
     * Module ids may be -1, meaning no module of that kind; they are written as plain ints like
     * the other numbers.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimension);
        buf.writeInt(colonyId);
        buf.m_130070_(colonyName);
        buf.writeBoolean(ownedByPlayer);
        buf.m_130064_(buildingPos);
        buf.m_130070_(buildingName);
        buf.writeInt(buildingLevel);
        buf.writeInt(duplicateIndex);
        buf.writeInt(totalRequestCount);
        buf.writeInt(normalRecipeRequestCount);
        buf.writeInt(customRecipeRequestCount);
        buf.writeInt(normalModuleId);
        buf.writeInt(customModuleId);
        buf.writeBoolean(hasRecipeModule);
    }

    /**
     * Arguments are evaluated left to right, so the read order here is the record's field order
     * and must match encode.
     */
    public static TerminalBuildingEntry decode(FriendlyByteBuf buf) {
        return new TerminalBuildingEntry(buf.m_130281_(), buf.readInt(), buf.m_130277_(), buf.readBoolean(),
                buf.m_130135_(), buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean());
    }
}
