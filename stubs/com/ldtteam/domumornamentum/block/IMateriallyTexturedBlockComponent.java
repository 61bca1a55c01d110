// Stand-in for Domum Ornamentum's IMateriallyTexturedBlockComponent: one texturable part of a block.
package com.ldtteam.domumornamentum.block;

import net.minecraft.resources.ResourceLocation;

public interface IMateriallyTexturedBlockComponent {
    ResourceLocation getId();
}
