/*
 * Scopes returned by CraftingScopeService.scopeOf; only PRIVATE_SELF limits a recipe to its owning
 * building.
 */
package com.minecolonies.autorecipes.bridge;

public enum RecipeScope
{
    PRIVATE_SELF,
    PUBLIC,
    BRIDGED_PUBLIC
}
