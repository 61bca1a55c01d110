// Stand-in for MineColonies' Colony: a server colony with its buildings, permissions, requests and citizen limit.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.LivingBuildingModule;
import com.minecolonies.core.colony.requestsystem.management.manager.StandardRequestManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Colony implements IColony {
    private final int id;
    private final String name;
    private final Level world;
    private final BlockPos center;
    private final Map<BlockPos, IBuilding> buildings = new LinkedHashMap<>();
    private final Map<UUID, Set<Action>> ranks = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final StandardRequestManager requestManager = new StandardRequestManager(this);
    private final IRegisteredStructureManager buildingManager = new IRegisteredStructureManager() {
        @Override public Map<BlockPos, IBuilding> getBuildings() { return buildings; }

        @Override public IBuilding getBuilding(BlockPos pos) { return buildings.get(pos); }
    };
    private final CitizenManager citizenManager = new CitizenManager();
    private UUID owner;
    private boolean dirty;

    public Colony(int id, String name, Level world, BlockPos center) {
        this.id = id;
        this.name = name;
        this.world = world;
        this.center = center;
    }

    public <B extends AbstractBuilding> B addBuilding(B building) {
        buildings.put(building.getID(), building);
        return building;
    }

    /** The owner holds every right; other players hold the rights given here. */
    public void setOwner(Player player) {
        owner = player.m_20148_();
        ranks.put(owner, EnumSet.allOf(Action.class));
        players.add(player);
    }

    public void addMember(Player player, Action... actions) {
        ranks.put(player.m_20148_(), actions.length == 0 ? EnumSet.noneOf(Action.class) : EnumSet.of(actions[0], actions));
        players.add(player);
    }

    public boolean isDirty() { return dirty; }

    @Override public int getID() { return id; }

    @Override public String getName() { return name; }

    @Override public ResourceKey<Level> getDimension() { return world.m_46472_(); }

    @Override public Level getWorld() { return world; }

    @Override public BlockPos getCenter() { return center; }

    /**
     * A new permissions view is built on each call, though all read the shared ranks map;
     * MineColonies' Colony keeps one Permissions object.
     */
    @Override public IPermissions getPermissions() {
        return new IPermissions() {
            @Override public UUID getOwner() { return owner; }

            @Override public boolean hasPermission(Player player, Action action) {
                return ranks.getOrDefault(player.m_20148_(), Set.of()).contains(action);
            }
        };
    }

    @Override public IRequestManager getRequestManager() { return requestManager; }

    @Override public IRegisteredStructureManager getServerBuildingManager() { return buildingManager; }

    @Override public ICitizenManager getCitizenManager() { return citizenManager; }

    /**
     * Every player added by setOwner or addMember is returned, online or not; MineColonies returns
     * only online members whose rank lets them receive messages.
     */
    @Override public List<Player> getMessagePlayerEntities() { return players; }

    @Override public IRequester getRequesterBuildingForPosition(BlockPos pos) {
        return buildings.get(pos) instanceof AbstractBuilding building ? building : null;
    }

    @Override public void markDirty() { dirty = true; }

    /** The colony tick: every living module ticks. */
    public void onColonyTick() {
        for (IBuilding building : buildings.values()) {
            building.getModulesByType(LivingBuildingModule.class).forEach(module -> module.onColonyTick(this));
        }
    }

    private final class CitizenManager implements ICitizenManager {
        private int maxCitizens;

        /** The limit is the sum of every residence's places. */
        @Override public void calculateMaxCitizens() {
            int total = 0;
            for (IBuilding building : buildings.values()) {
                for (LivingBuildingModule module : building.getModulesByType(LivingBuildingModule.class)) {
                    total += module.getModuleMax();
                }
            }
            maxCitizens = total;
        }

        @Override public int getMaxCitizens() { return maxCitizens; }
    }
}
