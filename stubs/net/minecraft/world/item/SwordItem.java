// Stand-in for Minecraft 1.20.1's SwordItem: an equipment item type.
package net.minecraft.world.item;

public class SwordItem extends Item {
}
