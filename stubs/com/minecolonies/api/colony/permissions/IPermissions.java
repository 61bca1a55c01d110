// Stand-in for MineColonies' IPermissions: the owner and who may do what.
package com.minecolonies.api.colony.permissions;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public interface IPermissions {
    UUID getOwner();

    boolean hasPermission(Player player, Action action);
}
