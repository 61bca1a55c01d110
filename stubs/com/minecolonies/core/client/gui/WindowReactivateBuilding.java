// Stand-in for MineColonies' reactivation window of an orphaned hut, shown as the client's screen.
package com.minecolonies.core.client.gui;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class WindowReactivateBuilding extends net.minecraft.client.gui.screens.Screen {
    private final BlockPos pos;

    public WindowReactivateBuilding(BlockPos pos) {
        super(Component.m_237113_("Reactivate building"));
        this.pos = pos;
    }

    public BlockPos getPos() { return pos; }
}
