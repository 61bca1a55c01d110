// Stand-in for a MineColonies hut window, shown as the client's screen.
package com.minecolonies.core.client.gui;

import com.minecolonies.api.colony.buildings.views.IBuildingView;

import net.minecraft.network.chat.Component;

public class WindowHut extends net.minecraft.client.gui.screens.Screen {
    private final IBuildingView view;

    public WindowHut(IBuildingView view) {
        super(Component.m_237113_("Hut " + view.getID()));
        this.view = view;
    }

    public IBuildingView getView() { return view; }
}
