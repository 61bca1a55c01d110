// Stand-in for Forge 1.20.1's SimpleChannel: numbered messages, encoded on send, decoded and handled by the receiving side through the host's transport.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** Carries encoded messages between the client and the server; the host sets it. */
    public interface Transport {
        void toServer(SimpleChannel channel, FriendlyByteBuf data);

        void toClient(SimpleChannel channel, ServerPlayer player, FriendlyByteBuf data);
    }

    public record Registration<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    public static Transport transport;

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final List<Registration<?>> registrations = new ArrayList<>();
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation getName() { return name; }

    public List<Registration<?>> registrations() { return registrations; }

    /** Whether a peer speaking the given version is accepted on both sides. */
    public boolean accepts(String remoteVersion) {
        return clientAccepted.test(remoteVersion) && serverAccepted.test(remoteVersion) && version.get().equals(remoteVersion);
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (byType.containsKey(type) || registrations.stream().anyMatch(r -> r.id() == id)) {
            throw new IllegalArgumentException("Message " + type + " or id " + id + " is registered twice");
        }
        Registration<M> registration = new Registration<>(id, type, encoder, decoder, handler, direction);
        registrations.add(registration);
        byType.put(type, registration);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Registration<M> registration = (Registration<M>) byType.get(message.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass());
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(registration.id());
        registration.encoder().accept(message, buffer);
        return buffer;
    }

    /**
     * Messages go through the static transport the host sets instead of a network connection, so
     * sending before it is set fails with a NullPointerException.
     */
    public void sendToServer(Object message) { transport.toServer(this, encode(message)); }

    public void send(PacketDistributor.PacketTarget target, Object message) { transport.toClient(this, target.player(), encode(message)); }

    /** Decodes a message that reached one side and hands it to its handler; a message not meant for that side is dropped. */
    @SuppressWarnings("unchecked")
    public <M> void receive(FriendlyByteBuf buffer, NetworkDirection side, ServerPlayer sender) {
        int id = buffer.m_130242_();
        Registration<M> registration = (Registration<M>) registrations.stream().filter(r -> r.id() == id).findFirst().orElse(null);
        if (registration == null || registration.direction().isPresent() && registration.direction().get() != side) {
            return;
        }
        M message = registration.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(side, sender);
        registration.handler().accept(message, () -> context);
    }
}
