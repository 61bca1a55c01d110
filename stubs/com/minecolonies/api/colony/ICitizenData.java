// Stand-in for MineColonies' ICitizenData: a citizen and its entity, when loaded.
package com.minecolonies.api.colony;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import java.util.Optional;

public interface ICitizenData {
    Optional<AbstractEntityCitizen> getEntity();
}
