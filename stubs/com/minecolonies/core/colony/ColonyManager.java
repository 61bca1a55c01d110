// Stand-in for MineColonies' ColonyManager: the server's colonies and recipes, the client's colony and building views, and
// MineColonies' block event handling: a block placed in a hut reaches its bed modules, a bed broken there leaves them.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.core.client.gui.WindowReactivateBuilding;
import com.minecolonies.core.colony.buildings.modules.BedHandlingModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ColonyManager implements IColonyManager {
    public static final ColonyManager INSTANCE = new ColonyManager();

    private final List<IColony> colonies = new ArrayList<>();
    private final Map<String, IColonyView> colonyViews = new HashMap<>();
    private final Map<String, IBuildingView> buildingViews = new HashMap<>();
    private final Map<IToken<?>, IRecipeStorage> recipes = new LinkedHashMap<>();
    private final IRecipeManager recipeManager = new IRecipeManager() {
        @Override public Map<IToken<?>, IRecipeStorage> getRecipes() { return recipes; }

        @Override public IRecipeStorage getRecipe(IToken<?> token) { return recipes.get(token); }

        @Override public IToken<?> checkOrAddRecipe(IRecipeStorage storage) {
            for (Map.Entry<IToken<?>, IRecipeStorage> entry : recipes.entrySet()) {
                if (entry.getValue().equals(storage)) {
                    return entry.getKey();
                }
            }
            recipes.put(storage.getToken(), storage);
            return storage.getToken();
        }
    };

    private ColonyManager() {
    }

    public void addColony(IColony colony) { colonies.add(colony); }

    /** Forgets every colony, view and recipe, as leaving a world does. */
    public void reset() {
        colonies.clear();
        colonyViews.clear();
        buildingViews.clear();
        recipes.clear();
    }

    public void addColonyView(ResourceKey<Level> dimension, IColonyView view) { colonyViews.put(dimension + "#" + view.getID(), view); }

    public void addBuildingView(ResourceKey<Level> dimension, IBuildingView view) { buildingViews.put(dimension + "#" + view.getID(), view); }

    @Override public IColony getColonyByDimension(int id, ResourceKey<Level> dimension) {
        return colonies.stream().filter(c -> c.getID() == id && c.getDimension() == dimension).findFirst().orElse(null);
    }

    @Override public List<IColony> getAllColonies() { return List.copyOf(colonies); }

    @Override public List<IColony> getColonies(Level level) {
        return colonies.stream().filter(c -> c.getWorld() == level).toList();
    }

    /** The colony of that level owning a building around the position, else null. */
    @Override public IColony getColonyByPosFromWorld(Level level, BlockPos pos) {
        // In this stub a position counts only when it lies inside some building's bounds, so a
        // claimed spot outside every hut gives null; MineColonies instead returns the colony that
        // owns the position's chunk.
        for (IColony colony : getColonies(level)) {
            if (colony.getServerBuildingManager().getBuildings().values().stream().anyMatch(b -> b.isInBuilding(pos))) {
                return colony;
            }
        }
        return null;
    }

    /** The bed modules of the server's huts around the position. */
    private List<BedHandlingModule> bedModulesAt(BlockEvent event) {
        if (!(event.getLevel() instanceof Level level)) {
            return List.of();
        }
        return getColonies(level).stream().flatMap(colony -> colony.getServerBuildingManager().getBuildings().values().stream())
            .filter(building -> building.isInBuilding(event.getPos()))
            .flatMap(building -> building.getModulesByType(BedHandlingModule.class).stream()).toList();
    }

    @SubscribeEvent
    public void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        bedModulesAt(event).forEach(module -> module.onBlockPlacedInBuilding(event.getPlacedBlock(), event.getPos(), (Level) event.getLevel()));
    }

    @SubscribeEvent
    public void onBlockBroken(BlockEvent.BreakEvent event) {
        if (event.getState().m_60734_() instanceof BedBlock) {
            bedModulesAt(event).forEach(module -> module.removeBed(event.getPos()));
        }
    }

    /** MineColonies' world tick: every colony of that level ticks. */
    public void tickColonies(Level level) {
        for (IColony colony : getColonies(level)) {
            ((Colony) colony).onColonyTick();
        }
    }

    @Override public IRecipeManager getRecipeManager() { return recipeManager; }

    @Override public IBuildingView getBuildingView(ResourceKey<Level> dimension, BlockPos pos) { return buildingViews.get(dimension + "#" + pos); }

    @Override public IColonyView getColonyView(int id, ResourceKey<Level> dimension) { return colonyViews.get(dimension + "#" + id); }

    @Override public void openReactivationWindow(BlockPos pos) { Minecraft.m_91087_().m_91152_(new WindowReactivateBuilding(pos)); }
}
