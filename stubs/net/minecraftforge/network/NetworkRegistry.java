// Stand-in for Forge 1.20.1's NetworkRegistry: creates and keeps the named channels.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        SimpleChannel channel = new SimpleChannel(name, version, clientAccepted, serverAccepted);
        // A name that is already taken quietly replaces the earlier channel here, where Forge
        // throws on a duplicate channel name.
        CHANNELS.put(name, channel);
        return channel;
    }

    public static SimpleChannel channel(ResourceLocation name) { return CHANNELS.get(name); }
}
