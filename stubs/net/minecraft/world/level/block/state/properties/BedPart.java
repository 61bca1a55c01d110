// Stand-in for Minecraft 1.20.1's BedPart: the two halves of a bed.
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
