// Stand-in for Minecraft 1.20.1's BowItem: an equipment item type.
package net.minecraft.world.item;

public class BowItem extends Item {
}
