// Stand-in for Minecraft 1.20.1's DiggerItem: an equipment item type.
package net.minecraft.world.item;

public class DiggerItem extends Item {
}
