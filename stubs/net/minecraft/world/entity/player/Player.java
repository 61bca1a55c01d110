// Stand-in for Minecraft 1.20.1's Player: an entity that receives chat lines and holds an inventory.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    /** The chat and action-bar lines this player was shown, oldest first. */
    public final List<Component> messages = new ArrayList<>();
    private final Inventory inventory = new Inventory(this);
    /** containerMenu: the open container, null when none. */
    public AbstractContainerMenu f_36096_;

    public Player(Level level) {
        super(level);
    }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) { messages.add(message); }

    public Inventory m_150109_() { return inventory; }
}
