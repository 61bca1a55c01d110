// Stand-in for MineColonies' JobEntry: a registered job with its translation key.
package com.minecolonies.api.colony.jobs.registry;

public class JobEntry {
    private final String translationKey;

    public JobEntry(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() { return translationKey; }

    @Override public String toString() { return translationKey; }
}
