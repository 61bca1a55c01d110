// Stand-in for Minecraft 1.20.1's ArmorItem: armour with its slot type.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public enum Type { HELMET, CHESTPLATE, LEGGINGS, BOOTS }

    private final Type type;

    public ArmorItem(Type type) {
        this.type = type;
    }

    /** getType */
    public Type m_266204_() { return type; }
}
