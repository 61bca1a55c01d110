// Stand-in for Forge's mod loader and an integrated server: constructs the @Mod class, registers its
// @Mod.EventBusSubscriber classes on the MOD and FORGE buses, fires the client setup events, and runs a
// server and a client in one JVM whose SimpleChannel messages are encoded, queued and decoded on the other side;
// each tick, its levels tick their ticking block entities.
package net.minecraftforge.fml.loading;

import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.crafting.ModCraftingTypes;
import com.minecolonies.core.colony.ColonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class StandInHost implements SimpleChannel.Transport {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    private static StandInHost instance;

    public final IEventBus modBus = new IEventBus();
    public final ForgeGui gui = new ForgeGui();
    public final List<Class<?>> subscribers = new ArrayList<>();
    public final Object mod;
    private final Deque<Runnable> toServer = new ArrayDeque<>();
    private final Deque<Runnable> toClient = new ArrayDeque<>();
    private MinecraftServer server;
    private ServerPlayer player;

    private StandInHost(Class<?> modClass) throws ReflectiveOperationException {
        if (!MixinHost.isActive()) {
            throw new IllegalStateException("Start the JVM with the host agent (-javaagent:...-agent.jar=<mixin configs>)");
        }
        FMLEnvironment.dist = Dist.CLIENT;
        // MineColonies registers its jobs, crafting types and event handlers before the add-ons load.
        ModJobs.builder.get();
        ModCraftingTypes.SMALL_CRAFTING.get();
        MinecraftForge.EVENT_BUS.register(ColonyManager.INSTANCE);
        String modId = modClass.getAnnotation(Mod.class).value();
        ModLoadingContext.get().setActiveModId(modId);
        mod = modClass.getConstructor().newInstance();
        for (String name : subscriberClassNames(modClass)) {
            Class<?> subscriber = Class.forName(name);
            Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (List.of(annotation.value()).contains(FMLEnvironment.dist)) {
                (annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
                subscribers.add(subscriber);
            }
        }
        modBus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
        modBus.post(new RegisterGuiOverlaysEvent(gui, modId));
        SimpleChannel.transport = this;
    }

    /** Loads the mod once for this JVM, then starts a fresh world with the client connected. */
    public static synchronized StandInHost start(Class<?> modClass) {
        try {
            if (instance == null) {
                instance = new StandInHost(modClass);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + modClass, e);
        }
        instance.newWorld();
        return instance;
    }

    /** The classes of the mod's code source annotated @Mod.EventBusSubscriber, read without loading them. */
    private static List<String> subscriberClassNames(Class<?> modClass) throws ReflectiveOperationException {
        String descriptor = "L" + Mod.EventBusSubscriber.class.getName().replace('.', '/') + ";";
        Path root;
        try {
            Path location = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            root = location.resolve(modClass.getPackageName().replace('.', '/'));
        } catch (URISyntaxException e) {
            throw new ReflectiveOperationException(e);
        }
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(in);
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                            if (desc.equals(descriptor)) {
                                names.add(reader.getClassName().replace('/', '.'));
                            }
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    /** Leaves the current world, if any, and starts a new empty one with the client's player in the overworld. */
    public void newWorld() {
        if (server != null) {
            disconnect();
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        }
        ColonyManager.INSTANCE.reset();
        toServer.clear();
        toClient.clear();
        server = new MinecraftServer();
        ServerLevel overworld = server.addLevel(OVERWORLD);
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        player = new ServerPlayer(overworld);
        server.players.add(player);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(null);
        minecraft.f_91073_ = new ClientLevel(OVERWORLD);
        minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_);
    }

    /** The client leaves: both sides are told, and the client forgets its world. */
    public void disconnect() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.f_91073_ = null;
        minecraft.f_91074_ = null;
        player.setDisconnected(true);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.players.remove(player);
    }

    public MinecraftServer server() { return server; }

    public ServerLevel overworld() { return server.m_129783_(); }

    /** The connected client's player on the server. */
    public ServerPlayer player() { return player; }

    public Minecraft client() { return Minecraft.m_91087_(); }

    @Override public void toServer(SimpleChannel channel, FriendlyByteBuf data) {
        ServerPlayer sender = player;
        toServer.add(() -> channel.receive(data, NetworkDirection.PLAY_TO_SERVER, sender));
    }

    @Override public void toClient(SimpleChannel channel, ServerPlayer target, FriendlyByteBuf data) {
        if (target == player && !target.m_9232_()) {
            toClient.add(() -> channel.receive(data, NetworkDirection.PLAY_TO_CLIENT, null));
        }
    }

    /** Delivers queued messages both ways until none are left. */
    public void flush() {
        while (!toServer.isEmpty() || !toClient.isEmpty()) {
            while (!toServer.isEmpty()) {
                toServer.poll().run();
            }
            while (!toClient.isEmpty()) {
                toClient.poll().run();
            }
        }
    }

    /** One game tick: the server ticks with its levels and their block entities, messages are delivered, then the client ticks. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        server.advanceTick();
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.m_46463_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            ColonyManager.INSTANCE.tickColonies(level);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        flush();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.setGameTime(overworld().m_46467_());
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        flush();
        frame();
    }

    /** One frame, as the game draws between ticks: the open screen, else the HUD. */
    public GuiGraphics frame() {
        Minecraft minecraft = Minecraft.m_91087_();
        int scale = minecraft.m_91268_().m_85443_() / minecraft.m_91268_().m_85445_();
        return minecraft.f_91080_ == null ? renderHud()
            : renderScreen((int) minecraft.f_91067_.m_91589_() / scale, (int) minecraft.f_91067_.m_91594_() / scale);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** A key press as the game routes it: to the open screen, or to the key mappings; Forge's key event follows. */
    public void pressKey(int key) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_7933_(key, 0, 0);
        } else {
            InputConstants.Key input = InputConstants.m_84827_(key, 0);
            KeyMapping.m_90837_(input, true);
            KeyMapping.m_90835_(input);
            KeyMapping.m_90837_(input, false);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, GLFW.GLFW_PRESS));
        flush();
    }

    /** Typed characters go to the open screen. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            Minecraft.m_91087_().f_91080_.m_5534_(c, 0);
        }
        flush();
    }

    /** A click at GUI-scaled coordinates: Forge's pre event first, then the open screen if the event was not cancelled. */
    public void click(double x, double y, int button) {
        Minecraft minecraft = Minecraft.m_91087_();
        int scale = minecraft.m_91268_().m_85443_() / minecraft.m_91268_().m_85445_();
        minecraft.f_91067_.setPosition(x * scale, y * scale);
        frame();
        boolean cancelled = MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS));
        if (!cancelled && minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_6375_(x, y, button);
            minecraft.f_91080_.m_6348_(x, y, button);
        }
        flush();
    }

    /** A player places a block: the level takes it, then Forge's place event is posted. */
    public void placeBlock(Level level, BlockPos pos, BlockState state) {
        level.m_7731_(pos, state, 3);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state));
    }

    /** A player breaks a block: Forge's break event is posted, then the block turns to air. */
    public void breakBlock(Level level, BlockPos pos) {
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos)));
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** The client's player uses a hand on a block of the client's level; returns the event as the game saw it. */
    public PlayerInteractEvent.RightClickBlock rightClickBlock(BlockPos pos, InteractionHand hand) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(Minecraft.m_91087_().f_91074_, hand, pos);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Draws the HUD overlays, as the game does each frame with no screen in front. */
    public GuiGraphics renderHud() {
        GuiGraphics graphics = new GuiGraphics();
        gui.render(graphics, 0F);
        return graphics;
    }

    /** Draws the open screen. */
    public GuiGraphics renderScreen(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        Minecraft.m_91087_().f_91080_.m_88315_(graphics, mouseX, mouseY, 0F);
        return graphics;
    }
}
