// Stand-in for Minecraft 1.20.1's NBT Tag: the common type of CompoundTag, ListTag and StringTag.
package net.minecraft.nbt;

public interface Tag {
    Tag m_6426_();
}
