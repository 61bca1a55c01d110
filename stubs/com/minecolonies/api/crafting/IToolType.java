// Stand-in for MineColonies' tool type: the tool a recipe needs, named.
package com.minecolonies.api.crafting;

public record IToolType(String name) {
}
