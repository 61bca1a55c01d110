// Stand-in for MineColonies' IStat: a value computed from the previous one.
package com.minecolonies.api.colony.buildings.modules.stat;

@FunctionalInterface
public interface IStat<T> {
    T apply(T previous);
}
