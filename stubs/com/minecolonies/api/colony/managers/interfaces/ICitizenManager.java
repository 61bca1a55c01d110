// Stand-in for MineColonies' ICitizenManager: the colony's citizen limit.
package com.minecolonies.api.colony.managers.interfaces;

public interface ICitizenManager {
    void calculateMaxCitizens();

    int getMaxCitizens();
}
