// Stand-in for Minecraft 1.20.1's ShieldItem: an equipment item type.
package net.minecraft.world.item;

public class ShieldItem extends Item {
}
