// Stand-in for Forge's launcher: boots the stand-in host with the mod and prints what the mod registered.
package net.minecraftforge.fml.loading;

import com.minecolonies.api.colony.requestsystem.StandardFactoryController;
import com.minecolonies.autorecipes.AutoRecipesMod;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class StandInLauncher {
    private StandInLauncher() {
    }

    public static void main(String[] args) {
        StandInHost host = StandInHost.start(AutoRecipesMod.class);
        System.out.println("Mod constructed: " + host.mod.getClass().getName());
        for (ModConfig config : ModLoadingContext.get().configs) {
            System.out.println("Config " + config.type() + " " + config.fileName() + ":");
            for (ForgeConfigSpec.ConfigValue<?> value : config.spec().getValues()) {
                System.out.println("  " + value.getPath() + " = " + value.get());
            }
        }
        SimpleChannel channel = NetworkRegistry.channel(new ResourceLocation(AutoRecipesMod.MOD_ID, "main"));
        System.out.println("Channel " + channel.getName() + ", " + channel.registrations().size() + " messages:");
        for (SimpleChannel.Registration<?> registration : channel.registrations()) {
            System.out.println("  " + registration.id() + " " + registration.type().getSimpleName() + " " + registration.direction().orElse(null));
        }
        System.out.println("Event handlers:");
        for (Method method : MinecraftForge.EVENT_BUS.handlers()) {
            // The game bus also holds handlers the host itself registers, such as ColonyManager's,
            // so only those from the mod's package are listed.
            if (method.getDeclaringClass().getName().startsWith(AutoRecipesMod.class.getPackageName())) {
                System.out.println("  FORGE " + method.getDeclaringClass().getSimpleName() + "." + method.getName());
            }
        }
        for (Method method : host.modBus.handlers()) {
            System.out.println("  MOD   " + method.getDeclaringClass().getSimpleName() + "." + method.getName());
        }
        for (ForgeGui.Overlay overlay : host.gui.overlays) {
            System.out.println("GUI overlay " + overlay.id());
        }
        StandardFactoryController.getInstance().factories().forEach(factory ->
            System.out.println("Resolver factory " + factory.getSerializationId() + " " + factory.getClass().getSimpleName()));
        // These ticks run back to back, with none of a real server's pacing to twenty per second.
        host.tick(20);
        System.out.println("Ran 20 ticks; server tick " + host.server().m_129921_() + ".");
    }
}
