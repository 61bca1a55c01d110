// Stand-in for Minecraft 1.20.1's LootContextParam: a named loot parameter of type T.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
