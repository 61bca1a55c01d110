// Stand-in for MineColonies' IColonyView: the client's copy of a colony.
package com.minecolonies.api.colony;

public interface IColonyView {
    int getID();
}
