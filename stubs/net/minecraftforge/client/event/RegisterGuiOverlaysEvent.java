// Stand-in for Forge 1.20.1's RegisterGuiOverlaysEvent: places overlays after a named one.
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final ForgeGui gui;
    private final String modId;

    public RegisterGuiOverlaysEvent(ForgeGui gui, String modId) {
        this.gui = gui;
        this.modId = modId;
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        // A repeated id is added again here, while Forge throws.
        int index = 0;
        for (int i = 0; i < gui.overlays.size(); i++) {
            if (gui.overlays.get(i).id().equals(other)) {
                index = i + 1;
            }
        }
        gui.overlays.add(index, new ForgeGui.Overlay(new ResourceLocation(modId, id), overlay));
    }
}
