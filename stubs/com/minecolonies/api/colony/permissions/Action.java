// Stand-in for MineColonies' permission Action.
package com.minecolonies.api.colony.permissions;

public enum Action { ACCESS_HUTS, MANAGE_HUTS, PLACE_HUTS, EDIT_PERMISSIONS }
