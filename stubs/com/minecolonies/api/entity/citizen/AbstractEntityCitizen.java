// Stand-in for MineColonies' AbstractEntityCitizen: a citizen's entity.
package com.minecolonies.api.entity.citizen;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class AbstractEntityCitizen extends Entity {
    public AbstractEntityCitizen(Level level) {
        super(level);
    }
}
