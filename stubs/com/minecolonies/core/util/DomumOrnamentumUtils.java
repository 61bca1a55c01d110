// Stand-in for MineColonies' DomumOrnamentumUtils: the textured block and texture data of a stack.
package com.minecolonies.core.util;

import com.ldtteam.domumornamentum.block.IMateriallyTexturedBlock;
import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class DomumOrnamentumUtils {
    private DomumOrnamentumUtils() {
    }

    public static IMateriallyTexturedBlock getBlock(ItemStack stack) {
        return stack != null && !stack.m_41619_() && Block.m_49814_(stack.m_41720_()) instanceof IMateriallyTexturedBlock block ? block : null;
    }

    public static MaterialTextureData getTextureData(ItemStack stack) { return MaterialTextureData.readFrom(stack); }
}
