// Stand-in for a Domum Ornamentum block (frame, shingle, ...): a block with named components, registered with the manager.
package com.ldtteam.domumornamentum.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class TexturedBlock extends Block implements IMateriallyTexturedBlock {
    private final List<IMateriallyTexturedBlockComponent> components = new ArrayList<>();

    public TexturedBlock(ResourceLocation... componentIds) {
        for (ResourceLocation id : componentIds) {
            components.add(() -> id);
        }
        MateriallyTexturedBlockManager.getInstance().register(this);
    }

    @Override public Collection<IMateriallyTexturedBlockComponent> getComponents() { return components; }
}
