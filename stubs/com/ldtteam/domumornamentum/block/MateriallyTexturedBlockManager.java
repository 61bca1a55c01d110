// Stand-in for Domum Ornamentum's MateriallyTexturedBlockManager: knows every textured block and the most components any has.
package com.ldtteam.domumornamentum.block;

import java.util.ArrayList;
import java.util.List;

public final class MateriallyTexturedBlockManager {
    private static final MateriallyTexturedBlockManager INSTANCE = new MateriallyTexturedBlockManager();
    private final List<IMateriallyTexturedBlock> blocks = new ArrayList<>();

    public static MateriallyTexturedBlockManager getInstance() { return INSTANCE; }

    public void register(IMateriallyTexturedBlock block) { blocks.add(block); }

    public int getMaxTexturableComponentCount() {
        return blocks.stream().mapToInt(block -> block.getComponents().size()).max().orElse(0);
    }
}
