// Stand-in for Minecraft 1.20.1's Item: an item type, named through ForgeRegistries.ITEMS, that food() makes food.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private boolean edible;

    /** The stand-in's form of Item.Properties.food: marks this item as food. */
    public Item food() { edible = true; return this; }

    /** isEdible */
    public boolean m_41472_() { return edible; }

    @Override public Item m_5456_() { return this; }

    /** getDescriptionId: item.namespace.path */
    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getName */
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5524_()); }

    @Override public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "unregistered" : id.toString();
    }
}
