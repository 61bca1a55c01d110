/*
 * Persists the set of dismissal key strings as server saved data under DATA_NAME, loaded through
 * get and written as a string list under TAG_KEYS by the m_7176_ override. removePlayer and
 * clearAll call m_77762_ only when something was actually removed, while add calls it for every
 * non-null key, even one already present.
 */
package com.minecolonies.autorecipes.network;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class DismissedRecipeData extends SavedData {
    public static final String DATA_NAME = "auto_recipes_dismissed";
    private static final String TAG_KEYS = "dismissedKeys";
    private final Set<String> dismissed = new HashSet<>();

    private DismissedRecipeData() {
    }

    private DismissedRecipeData(Set<String> dismissed) {
        this.dismissed.addAll(dismissed);
    }

    public static DismissedRecipeData get(ServerLevel overworld) {
        // Passes load for existing saved data and the no-argument constructor for a fresh, empty
        // set.
        return overworld.m_8895_().m_164861_(DismissedRecipeData::load, DismissedRecipeData::new, DATA_NAME);
    }

    public static DismissedRecipeData load(CompoundTag tag) {
        Set<String> keys = new HashSet<>();
        ListTag list = tag.m_128437_(TAG_KEYS, 8);
        for (int i = 0; i < list.size(); i++) {
            keys.add(list.m_128778_(i));
        }
        return new DismissedRecipeData(keys);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (String key : dismissed) {
            list.add(StringTag.m_129297_(key));
        }
        tag.m_128365_(TAG_KEYS, list);
        return tag;
    }

    public boolean contains(String key) {
        // A null key is never reported as present.
        return key != null && dismissed.contains(key);
    }

    public void add(String key) {
        if (key == null) {
            return;
        }
        dismissed.add(key);
        m_77762_();
    }

    public void removePlayer(String playerIdPrefix) {
        // Plain prefix match on the raw strings, so callers must include the trailing separator
        // themselves.
        if (dismissed.removeIf(value -> value.startsWith(playerIdPrefix))) {
            m_77762_();
        }
    }

    public void clearAll() {
        if (!dismissed.isEmpty()) {
            dismissed.clear();
            m_77762_();
        }
    }

    public int size() {
        return dismissed.size();
    }
}
