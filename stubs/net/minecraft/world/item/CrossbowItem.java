// Stand-in for Minecraft 1.20.1's CrossbowItem: an equipment item type.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
}
