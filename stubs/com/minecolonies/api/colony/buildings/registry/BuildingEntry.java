// Stand-in for MineColonies' BuildingEntry: a hut type, and the producers that give each module a runtime id.
package com.minecolonies.api.colony.buildings.registry;

import java.util.concurrent.atomic.AtomicInteger;

public class BuildingEntry {
    private final String translationKey;

    public BuildingEntry(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() { return translationKey; }

    public static class ModuleProducer {
        private static final AtomicInteger NEXT_ID = new AtomicInteger();
        public final String key;
        private final int runtimeID = NEXT_ID.incrementAndGet();

        public ModuleProducer(String key) {
            this.key = key;
        }

        public int getRuntimeID() { return runtimeID; }
    }
}
