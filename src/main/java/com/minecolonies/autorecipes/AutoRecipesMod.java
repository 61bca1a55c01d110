/*
 * Serves as the mod entry point, and its constructor does all setup in one pass. It registers
 * three config specs, sets up the bridged resolver factories and the network channel, then
 * subscribes five handler classes to the Forge event bus.
 */
package com.minecolonies.autorecipes;

import com.minecolonies.autorecipes.bridge.BridgeRegistrationCoordinator;
import com.minecolonies.autorecipes.bridge.BridgedResolverFactories;
import com.minecolonies.autorecipes.network.TerminalOnDemandScheduler;
import com.minecolonies.autorecipes.optimizer.RecipeOptimizerConfig;
import com.minecolonies.autorecipes.recovery.OrphanHutRecoveryEvents;
import com.minecolonies.autorecipes.residence.ResidenceCapacityEvents;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(AutoRecipesMod.MOD_ID)
public final class AutoRecipesMod {
    public static final String MOD_ID = "auto_recipes";
    public static final Logger LOGGER = LogUtils.getLogger();

    public AutoRecipesMod() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, AutoRecipesConfig.SPEC);
        // The optimizer settings get their own file name, while the other two specs use Forge's
        // default file for their config type.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, RecipeOptimizerConfig.SPEC,
            "auto_recipes_optimizer.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, AutoRecipesClientConfig.SPEC);
        BridgedResolverFactories.register();
        // Runs during construction, so the channel and its message ids exist before any client or
        // server code can send.
        AutoRecipeNetwork.init();

        // Passing a Class subscribes only its static @SubscribeEvent methods; instance methods in
        // these classes are not called.
        MinecraftForge.EVENT_BUS.register(BridgeRegistrationCoordinator.class);
        MinecraftForge.EVENT_BUS.register(OrphanHutRecoveryEvents.class);
        MinecraftForge.EVENT_BUS.register(ResidenceCapacityEvents.class);
        MinecraftForge.EVENT_BUS.register(RecipePersistenceVerifier.class);
        MinecraftForge.EVENT_BUS.register(TerminalOnDemandScheduler.Events.class);
    }
}
