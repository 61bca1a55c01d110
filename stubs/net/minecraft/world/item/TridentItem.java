// Stand-in for Minecraft 1.20.1's TridentItem: an equipment item type.
package net.minecraft.world.item;

public class TridentItem extends Item {
}
