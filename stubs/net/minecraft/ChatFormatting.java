// Stand-in for Minecraft 1.20.1's ChatFormatting: chat colours.
package net.minecraft;

public enum ChatFormatting { GREEN, RED, YELLOW, GRAY, WHITE, GOLD }
