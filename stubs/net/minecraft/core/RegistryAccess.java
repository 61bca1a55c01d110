// Stand-in for Minecraft 1.20.1's RegistryAccess: handed to recipes when they assemble.
package net.minecraft.core;

public class RegistryAccess {
}
