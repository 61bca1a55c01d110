// Stand-in for Forge 1.20.1's RegistryManager: every registry by name, and Forge's registry implementation.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class RegistryManager {
    private static final Map<ResourceLocation, IForgeRegistry<?>> REGISTRIES = new ConcurrentHashMap<>();

    private RegistryManager() {
    }

    public static <V> IForgeRegistry<V> create(ResourceLocation name) { return new ForgeRegistry<>(name); }

    @SuppressWarnings("unchecked")
    public static <V> IForgeRegistry<V> get(ResourceLocation name) { return (IForgeRegistry<V>) REGISTRIES.get(name); }

    /** Forge's ForgeRegistry: values by key, in registration order. */
    public static class ForgeRegistry<V> implements IForgeRegistry<V> {
        private final ResourceLocation name;
        private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
        private final Map<V, ResourceLocation> keys = new ConcurrentHashMap<>();

        public ForgeRegistry(ResourceLocation name) {
            this.name = name;
            REGISTRIES.put(name, this);
        }

        @Override public ResourceLocation getRegistryName() { return name; }

        @Override public ResourceLocation getKey(V value) { return value == null ? null : keys.get(value); }

        /**
         * A key that is not registered gives null here, where Forge's registry returns its default
         * value, which is air for items.
         */
        @Override public V getValue(ResourceLocation key) { return byKey.get(key); }

        @Override public Collection<V> getValues() { return byKey.values(); }

        @Override public synchronized void register(ResourceLocation key, V value) {
            byKey.put(key, value);
            keys.put(value, key);
        }
    }
}
